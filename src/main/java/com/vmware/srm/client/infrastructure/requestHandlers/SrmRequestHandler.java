package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;

/**
 * A generic SRM handler is a special kind of {@link ExtRequestHandler}s that
 * receive {@link SrmRequestContext} data.
 *
 */
public interface SrmRequestHandler extends ExtRequestHandler<SrmRequestContext>
{
}
