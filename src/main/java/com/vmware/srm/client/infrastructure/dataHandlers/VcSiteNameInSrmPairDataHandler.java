/*
 * Returns the vCenter name and root-folder reference of the request's own extension server,
 * ignoring the input entirely.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.dataHandlers.data.VcSiteName;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.reactive.Promise;

@DrInputType()
public class VcSiteNameInSrmPairDataHandler implements SrmRequestHandler {

   public Promise<VcSiteName> handle(DrData input, SrmRequestContext context) {
      // Delegates to the shared provider, so the result carries both the site name and the
      // root-folder reference, not just the name.
      return VcSiteNameProvider.getVcName(context.extServer());
   }
}
