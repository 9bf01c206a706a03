/*
 * Computes asynchronously whether a server's paired remote site is connected and whether its pair
 * server can be reached without an authentication fault, and packs the answers into
 * SrmConnectedData or ExtServerConnectedData. SRM checks query the connected property of the
 * remote sites listed under the service instance's site manager, HMS checks ask a remote-site stub
 * for its server info, and VC checks compare the server status with ok. Authentication is read
 * from the materialized pair-server promise. The only shared state is the logger.
 */
package com.vmware.srm.client.infrastructure.connectivity.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.connectivity.data.ExtServerConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common service for the connectivity data.
 */
public class ConnectivityUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(ConnectivityUtil.class);

   /**
    * Resolves the SRM server by the guid in moRef, then joins two promises: the remote-site
    * connected check and the pair data. Without a pair, the result is a default SrmConnectedData
    * whose connected flag is still overwritten by the check.
    */
   public static Promise<SrmConnectedData> getSrmConnectedData(ManagedObjectReference moRef,
         SrmServersView serversView) {
      Validate.notNull(moRef, "moRef");

      LOGGER.trace("Preparing SrmConnectedData for [{}]", moRef);

      Promise<SrmServer> srmPromise = serversView.getSrmBy(moRef.getServerGuid());
      return srmPromise.thenCompose((srm) -> {
         Promise<Boolean> isConnectedPromise = isRemoteSiteConnected(srm.service(),
               serversView);
         Promise<SrmConnectedData> pairInfoPromise = srm.getPair()
               .thenCompose((pairSetup) -> {
                  if (pairSetup == null) {
                     return Promises.resolve(new SrmConnectedData());
                  }
                  return retrievePairSetupData(pairSetup);
               });
         // thenCombine writes the connected flag into whichever data object the pair branch
         // produced, so both branches get it.
         return pairInfoPromise.thenCombine(isConnectedPromise, (result, isConnected) -> {
            result.setRemoteSiteConnected(isConnected);
            return result;
         });
      });
   }

   /**
    * Same SRM lookup and connected check as getSrmConnectedData, but returns only the flag, with
    * no pair or authentication data.
    */
   public static Promise<Boolean> getRemoteSiteConnected(ManagedObjectReference moRef,
         SrmServersView serversView) {
      Promise<SrmServer> srmPromise = serversView.getSrmBy(moRef.getServerGuid());
      return srmPromise.thenCompose((srm) -> {
         return isRemoteSiteConnected(srm.service(),
               serversView);
      });
   }

   /**
    * Walks from the SRM service instance through content.siteManager to remoteSiteList and
    * collects the connected property of each DrSiteRemoteSite.
    */
   public static Promise<Boolean> isRemoteSiteConnected(SrmService srmService,
         ServersView serversView) {
      Promise<ServiceInstance> serviceInstancePromise = srmService.getServiceInstance();
      return serviceInstancePromise.thenCompose((srmServiceInstance) -> {
         ManagedObjectReference srmRef = srmServiceInstance._getRef();

         ObjectSpecBuilder builder = new ObjectSpecBuilder(srmRef, true);
         builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER, true)
               .traverseTo("remoteSiteList");
         PropertyCollector.FilterSpec fs = PCUtil.createFilterSpec(builder.build(),
               PCUtil.createPropertySpec("DrSiteRemoteSite", "connected"));

         Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(serversView, fs);
         return pcResultPromise.thenApply((pcResult) -> {
            // No remote sites are listed, so the result is not connected.
            if (pcResult.getMoRefs()
                  .isEmpty()) {
               return false;
            }
            boolean isConnected = false;
            // ORs the flags, so one connected site is enough: sites reporting [false, true] give
            // true, and [false, false] give false.
            for (ManagedObjectReference ref : pcResult.getMoRefs()) {
               isConnected |= (Boolean) pcResult.getProperty(ref, "connected");
            }
            return isConnected;
         });
      });
   }

   /**
    * Delegates to isRemoteSiteConnected, so SRM pairs use the same site-manager query.
    */
   public static Promise<Boolean> isRemoteSrmConnected(SrmService srmService,
         ServersView serversView) {
      return isRemoteSiteConnected(srmService, serversView);
   }

   /**
    * Builds a RemoteSite stub for the remote reference. The FuturePromise serves as the callback
    * for getServerInfo, and its result is reduced to the connected field.
    */
   public static Promise<Boolean> isRemoteHmsConnected(HmsService hmsService,
         ManagedObjectReference remoteMoRef) {
      RemoteSite remoteSite = hmsService.createStub(remoteMoRef);
      FuturePromise<RemoteServerInfo> serverInfoPromise = new FuturePromise<>();
      remoteSite.getServerInfo(serverInfoPromise);
      return serverInfoPromise.thenApply((remoteServerInfo) -> remoteServerInfo.connected);
   }

   /**
    * Rejects a null pair, logs the pair server's guid, and hands off to the two-argument
    * retrievePairSetupData.
    */
   public static Promise<ExtServerConnectedData> getExtServerConnectedData(PairSetup<?> pairSetup,
         ServersView serversView) {
      Validate.notNull(pairSetup, "pairSetup");
      LOGGER.trace("Preparing ExtConnectedData for [{}]", pairSetup.server()
            .guid());
      return retrievePairSetupData(pairSetup, serversView);
   }

   public static Promise<Boolean> isRemoteVcConnected(ManagedObjectReference moRef,
         SrmServersView serversView) {
      // materialize turns a failed VC lookup into a resolved false instead of a rejection. A found
      // VC counts as connected only when its status equals Server.Status.ok.
      return TopologyUtil.getVc(serversView, moRef, true)
            .materialize()
            .thenCompose((result) -> {
               if (!result.isSuccessful()) {
                  return Promises.resolve(false);
               }
               VcServer vcServer = result.getResult();
               return vcServer.getStatus()
                     .thenApply(Server.Status.ok::equals);
            });
   }

   /**
    * Marks the data as paired and names it before the pair-server lookup finishes. The lookup only
    * sets the authenticated flag.
    */
   private static Promise<SrmConnectedData> retrievePairSetupData(SrmPairSetup pair) {
      SrmConnectedData srmConnectedData = new SrmConnectedData();
      srmConnectedData.setPaired(true);
      srmConnectedData.setRemoteSiteName(pair.pairServerName());

      return pair.getPairServer()
            .materialize()
            .thenApply((pairSrmResult) -> {
               if (pairSrmResult.isSuccessful()) {
                  srmConnectedData.setAuthenticated(true);
               } else {
                  Exception exc = pairSrmResult.getError();
                  // Only a failure whose direct cause is NotAuthenticated clears the flag. Any
                  // other error, such as a timeout, still counts as authenticated, and a
                  // NotAuthenticated nested deeper in the cause chain is not seen.
                  srmConnectedData.setAuthenticated(!(exc.getCause() instanceof NotAuthenticated));
               }
               return srmConnectedData;
            });
   }

   private static Promise<ExtServerConnectedData> retrievePairSetupData(PairSetup<?> pair,
         ServersView view) {
      Promise<Boolean> isRemoteSiteConnectedPromise;
      // The pair type decides which remote check runs: SRM pairs ask the SRM service, HMS pairs
      // the HMS service.
      if (pair instanceof SrmPairSetup) {
         isRemoteSiteConnectedPromise = isRemoteSrmConnected(
               ((SrmPairSetup) pair).server().service(), view);
      } else if (pair instanceof HmsPairSetup) {
         HmsPairSetup hmsPairSetup = (HmsPairSetup) pair;
         isRemoteSiteConnectedPromise = isRemoteHmsConnected(
               hmsPairSetup.server().service(),
               hmsPairSetup.pairServerVmomiRef());
      } else {
         // Pair types other than SRM and HMS are reported as not connected without any remote
         // call.
         isRemoteSiteConnectedPromise = Promises.resolve(false);
      }

      // Applies the same rule as the SRM overload: success or any error not directly caused by
      // NotAuthenticated counts as authenticated.
      Promise<Boolean> isAuthenticatedPromise = pair.getPairServer()
            .materialize()
            .thenApply((pairResult) -> {
               if (pairResult.isSuccessful()) {
                  return true;
               }
               Exception exc = pairResult.getError();
               return !(exc.getCause() instanceof NotAuthenticated);
            });

      // The result object is built only after both the connected and the authentication promises
      // have resolved.
      return isRemoteSiteConnectedPromise
            .thenCombine(isAuthenticatedPromise, (isRemoteSiteConnected, isAuthenticated) -> {
               ExtServerConnectedData connectedData = new ExtServerConnectedData();
               connectedData.setRemoteSiteConnected(isRemoteSiteConnected);
               connectedData.setAuthenticated(isAuthenticated);

               return connectedData;
            });
   }
}
