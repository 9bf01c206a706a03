/*
 * Answers an HMS request, whatever its input, with the connected-state data that ConnectivityUtil
 * builds from the context's pair setup and servers view.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.HmsRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.reactive.Promise;

@DrInputType
public class HmsServerConnectedDataHandler implements HmsRequestHandler{

   @Override
   public Promise<? extends DrData> handle(
         DrData input,
         HmsRequestContext context) {

      // This is the same call that SrmServerConnectedDataHandler makes; only the context type
      // differs.
      return ConnectivityUtil.getExtServerConnectedData(
            context.pairSetup(), context.view());
   }
}
