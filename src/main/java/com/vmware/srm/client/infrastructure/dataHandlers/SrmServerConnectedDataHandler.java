/*
 * Answers an SRM request, whatever its input, with connected-state data built by ConnectivityUtil
 * from the context's pair setup and servers view.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.reactive.Promise;

@DrInputType
public class SrmServerConnectedDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(
         DrData input,
         SrmRequestContext context) {
      // This is the same call that HmsServerConnectedDataHandler makes; only the context type
      // differs.
      return ConnectivityUtil.getExtServerConnectedData(
            context.pairSetup(), context.view());
   }
}
