package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContext;

/**
 * A generic HMS handler is a special kind of {@link ExtRequestHandler}s that
 * receive {@link HmsRequestContext} data.
 *
 */
public interface HmsRequestHandler extends ExtRequestHandler<HmsRequestContext>
{
}
