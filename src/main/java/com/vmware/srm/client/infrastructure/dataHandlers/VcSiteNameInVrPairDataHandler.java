/*
 * Finds a server by the GUID string in the input, using the context's view, then builds that
 * server's vCenter site name and root-folder reference through VcSiteNameProvider.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.dataHandlers.data.VcSiteName;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;

@DrInputType(StringDrData.class)
public class VcSiteNameInVrPairDataHandler implements FreeRequestHandler {

   @Override
   public Promise<VcSiteName> handle(DrData input, FreeRequestContext context) {
      // The input string is used as the server's GUID for the lookup below.
      StringDrData hmsGuid = (StringDrData)input;
      // The view must be an HmsServersView or the cast throws; the name lookup is chained after
      // getHmsBy, so it starts only once the server has been found.
      return ((HmsServersView)context.view()).getHmsBy(hmsGuid.getValue())
         .thenCompose(hmsServer -> VcSiteNameProvider.getVcName(hmsServer));
   }
}
