/*
 * Binds the actions handler to the HMS request context and marks it as an HMS request handler.
 */
package com.vmware.srm.client.infrastructure.actions;

import com.vmware.srm.client.infrastructure.requestHandlers.HmsRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContext;

public abstract class HmsActionsRequestHandler extends ActionsRequestHandler<HmsRequestContext>
      implements HmsRequestHandler {

}
