/*
 * Handlers whose handle method receives a FreeRequestContext as context.
 */
package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;

public interface FreeRequestHandler extends DrRequestHandler<FreeRequestContext>
{
}
