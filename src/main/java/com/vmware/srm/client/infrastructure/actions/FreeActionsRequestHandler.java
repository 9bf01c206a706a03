/*
 * Binds the actions handler to the free request context and marks it as a free request handler.
 */
package com.vmware.srm.client.infrastructure.actions;

import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;

public abstract class FreeActionsRequestHandler extends ActionsRequestHandler<FreeRequestContext>
      implements FreeRequestHandler {

}
