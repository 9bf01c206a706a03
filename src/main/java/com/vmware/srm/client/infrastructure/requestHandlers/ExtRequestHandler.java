package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.srm.client.infrastructure.requestHandlers.context.ExtRequestContext;

/**
 * A generic interface for all Ext handlers regardless of their context type.
 *
 */
public interface ExtRequestHandler<T extends ExtRequestContext<?, ?, ?>> extends
      DrRequestHandler<T>
{

}
