package com.vmware.srm.client.topology.impl.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Pair;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView.ServerByPairSetupException;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The view of a topology's servers: the local ones, once their log-ins have ended, and the pair
 * servers that their pair setups give.
 */
public class ServersViewImpl implements VcServersView, SrmServersView, HmsServersView {

   private final Promise<List<ServerImpl<?>>> _servers;

   /**
    * @param servers the local servers, resolved once they have tried to log in
    */
   public ServersViewImpl(Promise<List<ServerImpl<?>>> servers) {
      _servers = servers;
   }

   @Override
   public Stream<ServerImpl<?>> getLocalServers() {
      return _servers.toStream().flatMap(Streams::from);
   }

   @Override
   public Stream<VcServer> getLocalVcServers() {
      return getLocal(VcServer.class);
   }

   @Override
   public Stream<SrmServer> getLocalSrmServers() {
      return getLocal(SrmServer.class);
   }

   @Override
   public Stream<HmsServer> getLocalHmsServers() {
      return getLocal(HmsServer.class);
   }

   @Override
   public Stream<SrmServer> getSrmsFor(String vcGuid) {
      return getLocalSrmServers().filter(srm -> srm.vc().guid().equals(vcGuid));
   }

   @Override
   public Promise<SrmServer> getSrmBy(String srmGuid) {
      return this.<Server<?>>getServerBy(srmGuid).thenApply(SrmServer.class::cast);
   }

   @Override
   public Promise<HmsServer> getHmsBy(String hmsGuid) {
      return this.<Server<?>>getServerBy(hmsGuid).thenApply(HmsServer.class::cast);
   }

   /**
    * A local server; else the pair server, or its vCenter, of the pair setups of the local
    * servers that name the GUID: the first one logged in, or ServerByPairSetupException with each
    * one's cause when none is.
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T extends Server<?>> Promise<T> getServerBy(String guid) {
      return _servers.thenCompose(servers -> {
         for (ServerImpl<?> server : servers) {
            if (server.guid().equals(guid)) {
               return Promises.resolve((T) server);
            }
         }
         return getPairServers(guid).thenCompose(pairs -> {
            Map<PairSetup<?>, Exception> causes = new LinkedHashMap<>();
            for (Pair<PairSetup<?>, PromiseResult<ExtensionServer<?>>> pair : pairs) {
               if (pair.second().isSuccessful()) {
                  ExtensionServer<?> server = pair.second().getResult();
                  return Promises.resolve((T) (server.guid().equals(guid) ? server : server.vc()));
               }
               Exception error = pair.second().getError();
               causes.put(pair.first(), error.getCause() instanceof Exception ? (Exception) error.getCause() : error);
            }
            return Promises.reject(causes.isEmpty()
                  ? new IllegalArgumentException("No server " + guid + " in the topology.")
                  : new ServerByPairSetupException(guid, causes));
         });
      });
   }

   /**
    * The pair setups that name the GUID as pair server or pair vCenter, with their pair server or
    * its failure; servers whose pairs cannot be read are left out.
    */
   private Promise<List<Pair<PairSetup<?>, PromiseResult<ExtensionServer<?>>>>> getPairServers(String guid) {
      return getLocal(ExtensionServer.class)
            .<PairSetup<?>>flatMap(server -> ((ExtensionServer<?>) server).getPairs().materialize()
                  .filter(event -> event.type == Stream.Event.Type.item)
                  .map(event -> event.item))
            .filter(ps -> guid.equals(ps.pairServerGuid()) || guid.equals(ps.pairVcGuid()))
            .<Pair<PairSetup<?>, PromiseResult<ExtensionServer<?>>>>flatMap(ps -> ps.getPairServer()
                  .<ExtensionServer<?>>thenApply(server -> server).materialize()
                  .thenApply(result -> new Pair<>(ps, result)))
            .collect();
   }

   private <T> Stream<T> getLocal(Class<T> type) {
      return getLocalServers().filter(type::isInstance).map(type::cast);
   }
}
