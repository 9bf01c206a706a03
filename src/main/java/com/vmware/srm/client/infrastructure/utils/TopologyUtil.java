package com.vmware.srm.client.infrastructure.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.ArrayList;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Promise-based helpers that resolve SRM, VC and HMS servers for local or paired sites and log in
 * to remote sites.
 */
public class TopologyUtil {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(TopologyUtil.class);

   /**
    * Gets remote {@link SrmServer} by source servers view and server guid.
    *
    * If <code>peer</code> is false it will just get local {@link SrmServer} by server guid through servers view.
    *
    * Otherwise it will find remote {@link PairSetup} and pair server by server guid.
    */
   public static Promise<SrmServer> getSrmServer(SrmServersView view, String serverGuid, boolean peer) {
      // With peer set, this resolves the local server and then its pair, and a null pair setup
      // throws the not-paired exception for serverGuid.
      if (peer) {
         return view.getSrmBy(serverGuid)
               .thenCompose(server -> server.getPair())
               .thenCompose(pairSetup -> {
                  if (pairSetup == null) {
                     throw ExceptionUtil.getSrmNotPairedException(serverGuid);
                  }

                  return pairSetup.getPairServer();
               });
      }

      // Without peer, no pairing is checked and the local server is returned as resolved.
      return view.getSrmBy(serverGuid);
   }

   /**
    * Gets SRM server specified by server view and {@link ManagedObjectReference} of binding object.
    */
   public static Promise<SrmServer> getSrmServer(SrmServersView view, ManagedObjectReference moref, boolean peer) {
      // The moref's serverGuid names the local SRM, not the target.
      return getSrmServer(view, moref.getServerGuid(), peer);
   }

   /**
    * Gets remote {@link SrmServer} by {@link SrmRequestContext} and <code>peer</code> flag.
    *
    * If <code>peer</code> is true it will send back the pair {@link SrmServer} associated with this context.
    * If it is false the current {@link SrmServer} is returned, the one associated with this context.
    */
   public static Promise<SrmServer> getSrmServer(SrmRequestContext context, boolean peer) {
      // Without peer, the context's own extension server is resolved at once.
      return peer ? context.pairSetup().getPairServer() : Promises.resolve(context.extServer());
   }

   /**
    * Logs into the remote site of the local SRM pointed by the moref.
    */
   public static Promise<Void> loginRemoteSite(SrmServersView view, ManagedObjectReference localSrmMoRef) {
      return getSrmServer(view, localSrmMoRef, false).thenCompose(TopologyUtil::loginRemoteSite);
   }

   /**
    * Login into SRM server pair.
    */
   public static Promise<Void> loginRemoteSite(SrmServer server) {
      // A null pair setup throws the not-paired exception with this server's guid instead of
      // logging in.
      return server.getPair()
            .thenCompose(pairSetup -> {
               if (pairSetup == null) {
                  throw ExceptionUtil.getSrmNotPairedException(server.guid());
               }
               return pairSetup.remoteLogin();
            });
   }

   public static Promise<Void> loginRemoteSite(HmsRequestContext context) {
      return context.pairSetup().remoteLogin();
   }

   public static Promise<Void> loginRemoteSite(SrmServer server, boolean peer) {
      Promise<SrmServer> serverPromise;

      // With peer set, the login is made from the pair server, so it targets that server's own
      // pair rather than this server's.
      if (peer) {
         serverPromise = server
               .getPair()
               .thenCompose(PairSetup::getPairServer);
      } else {
         serverPromise = Promises.resolve(server);
      }

      return serverPromise.thenCompose(TopologyUtil::loginRemoteSite);
   }

   /**
    * Gets SRM service by moref of the source / local SRM and "peer" flag.
    *
    * If "peer" is true then return pair service of provided SRM moref. Otherwise return local service.
    */
   public static Promise<SrmService> getSrmService(
         SrmServersView view,
         ManagedObjectReference moref,
         boolean peer) {
      return getSrmServer(view, moref, peer)
            .thenApply(srmServer -> {
               // A null server is reported as not paired, using the guid from the moref.
               if (srmServer == null) {
                  throw ExceptionUtil.getSrmNotPairedException(moref.getServerGuid());
               }

               return srmServer.service();
            });
   }

   /**
    * Gets SRM service from {@link SrmRequestContext} according to the <code>peer</code> flag.
    *
    * If <code>peer</code> flag is false - returns service of the local SRM,
    *                    flag is true  - returns service of the pair SRM.
    */
   public static Promise<SrmService> getSrmService(
         SrmRequestContext context,
         boolean peer) {
      return getSrmServer(context, peer).thenApply(Server::service);
   }


   /**
    * Gets VC connected to SRM pointed by {@link SrmRequestContext} and the <code>peer</code> flag.
    *
    * If <code>peer</code> flag is true and current SRM is paired then returns VC connected to the paired SRM.
    * Otherwise see {@link #getVc(SrmServersView, ManagedObjectReference, boolean)}.
    */
   public static Promise<VcServer> getVc(SrmRequestContext context, boolean peer) {
      // Reads the VC attached to the resolved SRM server, whether it is the peer or the local one.
      return getSrmServer(context, peer).thenApply(ExtensionServer::vc);
   }

   /**
    * Gets VC connected to SRM pointed by the <code>srmMoref</code>.
    *
    * If <code>peer</code> flag is true and current SRM is paired then returns VC connected to SRM pointed by the
    * <code>srmMoref</code>. Otherwise see {@link #getVc(SrmServersView, String, boolean)}.
    */
   public static Promise<VcServer> getVc(
         SrmServersView view,
         ManagedObjectReference srmMoRef,
         boolean peer) {
      return getSrmServer(view, srmMoRef, peer).thenApply(ExtensionServer::vc);
   }

   /**
    * Gets VC connected to SRM pointed by the <code>srmGuid</code>.
    *
    * If <code>peer</code> flag is true and current SRM is paired then returns VC connected to the pair of SRM
    * pointed by the <code>srmGuid</code>.
    *
    * @see {@link #getSrmServer(SrmServersView, String, boolean)}.
    */
   public static Promise<VcServer> getVc(
         SrmServersView view,
         String srmGuid,
         boolean peer) {
      return getSrmServer(view, srmGuid, peer)
            .thenApply(ExtensionServer::vc);
   }

   /**
    * Logins remote HMS.
    */
   public static Promise<ManagedObjectReference> loginRemoteHms(
         HmsServer sourceHmsServer,
         String targetHmsGuid) {
      Validate.notNull(sourceHmsServer, "sourceHmsServer");
      Validate.notEmpty(targetHmsGuid, "targetHmsGuid");

      // Completes with the pair server's VMOMI reference only after the remote login finishes.
      return findHmsPairSetup(sourceHmsServer, targetHmsGuid)
         .thenCompose(pair -> pair.remoteLogin()
            .thenApply(none -> pair.pairServerVmomiRef()));
   }

   /**
    * Finds pair setup between HMS servers.
    */
   public static Promise<HmsPairSetup> findHmsPairSetup(
      HmsServer sourceHmsServer,
      String targetHmsGuid) {

      Validate.notNull(sourceHmsServer, "sourceHmsServer");
      Validate.notEmpty(targetHmsGuid, "targetHmsGuid");

      // Collects every pair whose pairServerGuid equals targetHmsGuid. Exactly one must exist, and
      // zero or several throw IllegalStateException after logging.
      return sourceHmsServer.getPairs()
         .reduce(new ArrayList<HmsPairSetup>(), (pairs, pair) -> {
            // Each pair must have a non-null pairServerGuid.
            if (pair.pairServerGuid().equals(targetHmsGuid)) {
               pairs.add(pair);
            }
            return pairs;
         }).thenApply(pairSetups -> {
            if (pairSetups.size() == 0) {
               LOGGER.error("Cannot find remote HMS server for {}", targetHmsGuid);
               throw new IllegalStateException("missing pair");
            }

            if (pairSetups.size() > 1) {
               LOGGER.error("Multiple pairs found for {}", targetHmsGuid);
               throw new IllegalStateException("multiple pairs");
            }

            return pairSetups.get(0);
         });
   }

   /**
    * Gets VC version by VC guid.
    */
   public static Promise<VmodlVersion> getVcVersion(
         ServersView view,
         String vcGuid) {
      Validate.notNull(view, "serversView");
      Validate.notEmpty(vcGuid, "vcGuid");

      // Throws ClassCastException if the guid resolves to a server that is not a VcServer. The
      // version comes from its service.
      return view.getServerBy(vcGuid)
            .thenApply(VcServer.class::cast)
            .thenApply(Server::service)
            .thenCompose(Service::getVersion);
   }
}
