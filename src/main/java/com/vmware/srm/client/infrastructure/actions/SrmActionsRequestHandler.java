/*
 * Binds the actions handler to the SRM request context and marks it as an SRM request handler.
 */
package com.vmware.srm.client.infrastructure.actions;

import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;

public abstract class SrmActionsRequestHandler extends ActionsRequestHandler<SrmRequestContext>
      implements SrmRequestHandler {

}
