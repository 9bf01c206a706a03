/*
 * Resolves the vCenter name and root-folder reference of either this request's own site or the
 * paired site, depending on a boolean input. Both branches hand an extension server to
 * VcSiteNameProvider, so the result has the same shape whichever site is chosen.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.dataHandlers.data.VcSiteName;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.reactive.Promise;

@DrInputType(BooleanDrData.class)
public class VcSiteInfoDataHandler implements SrmRequestHandler {

   public Promise<VcSiteName> handle(DrData input, SrmRequestContext context) {
      // The cast matches the type declared by @DrInputType; any other DrData subtype would throw
      // ClassCastException here.
      boolean isLocal = ((BooleanDrData)input).getValue();
      
      // True uses the request's own extension server at once, while false must first wait for the
      // pair server to resolve before its vCenter can be read.
      if (isLocal) return VcSiteNameProvider.getVcName(context.extServer());
      else
         return context.pairSetup().getPairServer().thenCompose(pairServer -> {
            // The shared provider reads the pair server's vCenter.
            return VcSiteNameProvider.getVcName(pairServer);
         });
   }

}
