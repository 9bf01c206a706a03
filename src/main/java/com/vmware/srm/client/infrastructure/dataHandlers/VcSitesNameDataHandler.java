/*
 * Gathers the names and root-folder references of both the local and the paired vCenter into one
 * PairSitesNames. The handler waits for the pair server, then creates four asynchronous lookups
 * that do not depend on each other. Each lookup resolves to a setter rather than a value, and a
 * stream reduce applies every setter to a single shared result object. Because each setter writes
 * a different field, the order in which they are applied does not change the result.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.dataHandlers.data.PairSitesNames;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType
public class VcSitesNameDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(VcSitesNameDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
         SrmServer srmServer = context.extServer();
         LOGGER.trace("Getting local and remote VCenter server names for: [{}].", srmServer.guid());
         // The remote vCenter is only known once the pair server resolves, so both vCenters are
         // queried from inside this callback.
         return context.pairSetup().getPairServer().thenCompose(pairSrmServer -> {
            return getVcNames(srmServer.vc(), pairSrmServer.vc());
         });
   }
   
   /**
    * Creates all four lookup promises up front, with no promise chained on another, then folds
    * their results into one object.
    */
   private Promise<PairSitesNames> getVcNames(VcServer localVcServer, VcServer remoteVcServer) {
      // Each promise yields a setter; the stream applies them all to one result object.
      Promise<Consumer<PairSitesNames>> localVcRefConsumer = getLocalVcRefConsumer(localVcServer);
      Promise<Consumer<PairSitesNames>> remoteVcRefConsumer = getRemoteVcRefConsumer(remoteVcServer);
      Promise<Consumer<PairSitesNames>> localVcNameConsumer = getVcLocalSiteNameConsumer(localVcServer);
      Promise<Consumer<PairSitesNames>> remoteVcNameConsumer = getVcRemoteSiteNameConsumer(remoteVcServer);      
      // Each setter writes its own field, so the order in which the stream delivers them does not
      // affect the final object.
      Stream<Consumer<PairSitesNames>> stream = Streams.from(localVcNameConsumer, remoteVcNameConsumer, localVcRefConsumer, remoteVcRefConsumer);
      PairSitesNames siteName = new PairSitesNames();
      // The same PairSitesNames instance is passed through every step, mutated by the setter and
      // returned as the accumulator; the resulting promise yields that filled object.
      return stream.reduce(siteName, (data, consumer) -> {
         consumer.accept(data);
         return data;
      });
   }

   /**
    * Reads the root folder from the local vCenter's service content and wraps it in MoRefData for
    * the local reference field.
    */
   private Promise<Consumer<PairSitesNames>> getLocalVcRefConsumer(VcServer server) {
      return server.service().getContent().thenApply(ServiceInstanceContent::getRootFolder).thenApply(ref -> {
         return pairSiteNames -> pairSiteNames.setLocalSiteRef(new MoRefData(ref));
      });
   }
   
   private Promise<Consumer<PairSitesNames>> getRemoteVcRefConsumer(VcServer server) {
      // Same lookup as the local case, but it reads the rootFolder field instead of calling the
      // getter; the result goes to the remote reference field.
      return server.service().getContent().thenApply(content -> content.rootFolder).thenApply(ref -> {
         return pairSiteNames -> pairSiteNames.setRemoteSiteRef(new MoRefData(ref));
      });
   }

   /**
    * The local name is stored exactly as received, so an empty or null name stays that way.
    */
   private Promise<Consumer<PairSitesNames>> getVcLocalSiteNameConsumer(VcServer server) {
      return server.getName().thenApply(name -> {
         return pairSiteNames -> pairSiteNames.setLocalSiteName(name);
      });
   }
   
   /**
    * Unlike the local name, a null or empty remote name is replaced by the localized
    * "notAvailable" text, because StringUtils.isEmpty treats both null and "" as empty.
    */
   private Promise<Consumer<PairSitesNames>> getVcRemoteSiteNameConsumer(VcServer server) {
      return server.getName().thenApply(name -> {
         return pairSiteNames -> {
            String remoteName = name;
            if (StringUtils.isEmpty(name)) {
               remoteName = L10N.localize("notAvailable");
            }
            pairSiteNames.setRemoteSiteName(remoteName);
         };
      });
   }

}
