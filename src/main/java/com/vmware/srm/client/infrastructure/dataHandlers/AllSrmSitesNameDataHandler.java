/*
 * Takes a string value, passes it to getSrmsFor on the servers view, and turns every SRM server
 * returned into a PairSitesNames holding local and remote site names and references, returned
 * together as a DrDataList. For each server, the server's name promise is combined with its pair
 * lookup. The pair lookup is materialized, so a failed lookup arrives as a PromiseResult instead
 * of failing the combination. A server whose lookup failed, or returned no pair setup, maps to
 * null, and the filter drops those nulls before the results are collected.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.dataHandlers.data.PairSitesNames;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(StringDrData.class)
public class AllSrmSitesNameDataHandler implements FreeRequestHandler {

   private static final Logger LOGGER = LoggerFactory
            .getLogger(AllSrmSitesNameDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(
            DrData input,
            FreeRequestContext context) {
      // Both casts assume what the framework supplies: a StringDrData input, as @DrInputType
      // declares, and a context view that is an SrmServersView.
      StringDrData vcGuidData = (StringDrData) input;
      SrmServersView srmServersView = (SrmServersView)context.view();

      // flatMap turns each server into its own single-result publisher, so servers resolve
      // independently; because nulls are filtered out, the list can be shorter than the number of
      // servers, or empty.
      return srmServersView.getSrmsFor(vcGuidData.getValue())
         .flatMap(this::toPairSitesNames)
         .filter(Objects::nonNull)
         .collect()
         .thenApply(DrDataList::new);
   }

   /**
    * The name promise is obtained first and joined by thenCombine, so the lambda receives both the
    * pair outcome and the resolved name.
    */
   private Publisher<? extends PairSitesNames> toPairSitesNames(SrmServer srmServer) {
      Promise<String> srmNamePromise = srmServer.getName();
      return srmServer.getPair().materialize().thenCombine(srmNamePromise,
          (pairResult, srmName) -> toPairSitesNames(srmServer, pairResult, srmName));
   }

   private PairSitesNames toPairSitesNames(
         SrmServer srmServer,
         PromiseResult<SrmPairSetup> pairResult,
         String srmName){
      if(pairResult.isSuccessful()){
         PairSitesNames result = new PairSitesNames();
         result.setLocalSiteName(srmName);
         // The local reference is built from the fixed type and value strings plus this server's
         // guid.
         result.setLocalSiteRef(new MoRefData("DrServiceInstance", "DrServiceInstance", srmServer.guid()));

         SrmPairSetup pairSetup = pairResult.getResult();
         // A successful lookup with no pair setup discards the half-filled result and returns
         // null, so this server is left out of the list.
         if (pairSetup == null){
            return null;
         }
         result.setRemoteSiteName(pairSetup.pairServerName());
         result.setRemoteSiteRef(new MoRefData(pairSetup.pairServerVmomiRef()));

         return result;
      } else {
         // The failure is logged with the server guid and the error, and null is returned so the
         // caller's filter skips this server.
         LOGGER.error("Couldn't retrieve pair SRM for {}",
               srmServer.guid(), pairResult.getError());
         return null;
      }
   }
}
