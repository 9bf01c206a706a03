/*
 * Free request context that also carries filter, sort and page data.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.context;

public interface FreeRequestContextWithFSP extends FreeRequestContext, FilterSortPageContext {
}
