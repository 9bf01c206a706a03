/*
 * Turns the local SRM and HMS extension servers of a servers view into sorted lists of
 * disaster-recovery site pairs and of robo pairs. For each extension server, getVcExtPairs
 * resolves the local and paired VC and extension ServerInfo (name, status, certificate warnings)
 * into VcExtPair records. getAllSrmPairs and getAllHmsPairs gather these records, logging and
 * dropping any server whose stream fails. getSitePairs groups them by the unordered pair of VC
 * guids and feeds each group to a DrSitePairBuilder, with the host extension server's VC guid as a
 * bias. Sorting puts pairs that involve the configured host server guid, read once in the
 * constructor, first. HMS servers paired with themselves feed the robo list instead of site pairs.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.srm.client.infrastructure.commonData.WarnServerType;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.CertificateWarningData;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.DrSitePair;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.RoboPair;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.ServerInfo;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.ServerPair;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.ServerStatus;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.impl.init.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SitePairHelper {

   /**
    * Key that compares a set of strings with order and duplicates ignored, so ("a","b") equals
    * ("b","a") and ("a","a") equals ("a"); the hash is computed once, and Validate.notEmpty
    * rejects an empty argument list.
    */
   final static class UnorderedKey {
      private final Set<String> _set;
      private final int _hashCode;

      UnorderedKey(String... fields) {
         Validate.notEmpty(fields, "fields");

         _set = new HashSet<>(Arrays.asList(fields));
         _hashCode = HashUtils.getHashCode(_set);
      }

      @Override
      public int hashCode() {
         return _hashCode;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         UnorderedKey other = (UnorderedKey) obj;
         // The size check is a cheap early exit before the full set comparison.
         return HashUtils.areEqual(this._set.size(), other._set.size()) && HashUtils.areEqual(_set, other._set);
      }
   }

   /**
    * Orders by the first names, and only on a tie by the pair names: ("a","b","z","y") gives a
    * negative result without looking at "z" and "y".
    */
   private static int compare(String name1, String name2, String pairName1, String pairName2) {
      int result = name1.compareTo(name2);
      if (result != 0) {
         return result;
      }
      return pairName1.compareTo(pairName2);
   }

   /**
    * A pair that contains the host server sorts before one that does not, and two such pairs
    * compare as equal; other pairs are ordered by local VC name, then by paired VC name, so
    * getVcPair must be set.
    */
   private final class DrSitePairComparator implements Comparator<DrSitePair> {
      @Override
      public int compare(DrSitePair dsp1, DrSitePair dsp2) {
         if (containsHostServer(dsp1)) {
            return containsHostServer(dsp2) ? 0 : -1;
         }
         if (containsHostServer(dsp2)) {
            return 1;
         }

         ServerPair vcs1 = dsp1.getVcPair();
         ServerPair vcs2 = dsp2.getVcPair();

         return SitePairHelper.compare(vcs1.getServer().getName(),
                                       vcs2.getServer().getName(),
                                       vcs1.getPairServer().getName(),
                                       vcs2.getPairServer().getName());
      }
   }

   /**
    * Same ordering rule as for site pairs, applied to the local and paired server names of a
    * single SRM pair.
    */
   private final class ServerPairComparator implements Comparator<ServerPair> {
      @Override
      public int compare(ServerPair sp1, ServerPair sp2) {
         if (containsHostServer(sp1)) {
            return containsHostServer(sp2) ? 0 : -1;
         }
         if (containsHostServer(sp2)) {
            return 1;
         }

         return SitePairHelper.compare(sp1.getServer().getName(),
                                       sp2.getServer().getName(),
                                       sp1.getPairServer().getName(),
                                       sp2.getPairServer().getName());
      }
   }

   /**
    * The robo pair whose HMS is the host server comes first; the rest are ordered by VC name only.
    */
   private final class RoboPairComparator implements Comparator<RoboPair> {
      @Override
      public int compare(RoboPair rp1, RoboPair rp2) {
         if (isHostServer(rp1.getHms())) {
            return isHostServer(rp2.getHms()) ? 0 : -1;
         }
         if (isHostServer(rp2.getHms())) {
            return 1;
         }
         String vc1 = rp1.getVc().getName();
         String vc2 = rp2.getVc().getName();
         return vc1.compareTo(vc2);
      }
   }

   /**
    * VC pair and extension pair for one pairing of one extension server; getVcExtPairs fills both
    * fields by applying consumers in whatever order their promises resolve.
    */
   public class VcExtPair {
      private ServerPair _vcPair;
      private ServerPair _extPair;

      public ServerPair getVcPair() {
         return _vcPair;
      }

      public ServerPair getExtPair() {
         return _extPair;
      }

      public void setVcPair(ServerPair vcPair) {
         _vcPair = vcPair;
      }

      public void setExtPair(ServerPair extPair) {
         _extPair = extPair;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(SitePairHelper.class);

   /**
    * May be null when not configured; in that case isHostServer is never true and no bias VC guid
    * is produced.
    */
   private final String _hostServerGuid;
   private final Comparator<DrSitePair> _drSitePairComparator = new DrSitePairComparator();
   private final Comparator<ServerPair> _serverPairComparator = new ServerPairComparator();
   private final Comparator<RoboPair> _roboPairComparator = new RoboPairComparator();

   SitePairHelper() {
      _hostServerGuid = Config.get().getServerGuid();
   }

   private boolean isHostServer(ServerInfo si) {
      return si.getGuid().equals(_hostServerGuid);
   }

   private boolean containsHostServer(ServerPair sp) {
      return isHostServer(sp.getServer()) || isHostServer(sp.getPairServer());
   }
   
   /**
    * True if the HMS pair or any SRM pair involves the host server; absent HMS or SRM lists count
    * as not involving it.
    */
   private boolean containsHostServer(DrSitePair dsp) {
      if (dsp.getHmsPair() != null && containsHostServer(dsp.getHmsPair())) {
         return true;
      }
      if (dsp.getSrmPairs() != null) {
         return dsp.getSrmPairs().stream().anyMatch(this::containsHostServer);
      }
      return false;
   }

   /**
    * The view is cast to the SRM, HMS and extension view types, so it must implement all three;
    * the pairs are built only after the SRM list, the HMS list and the bias have all resolved.
    */
   Promise<List<DrSitePair>> getDrSitePairs(ServersView view) {
      Promise<List<VcExtPair>> srmPairs = getAllSrmPairs((SrmServersView) view);
      Promise<List<VcExtPair>> hmsPairs = getAllHmsPairs((HmsServersView) view);
      Promise<String> vcGuidBias = getVcGuidBias((ExtensionServersView) view);
      return Promises.all(srmPairs,
                          hmsPairs,
                          vcGuidBias)
         .thenApply((ra) -> {
            List<DrSitePair> pairs = getSitePairs(ra.getResult(srmPairs), ra.getResult(hmsPairs), ra.getResult(vcGuidBias));
            pairs.sort(_drSitePairComparator);
            return pairs;
      });
   }

   /**
    * Returns an empty list without querying the view when robo support is off in the
    * configuration.
    */
   Promise<List<RoboPair>> getRoboPairs(ServersView view) {
      HmsServersView hmsView = (HmsServersView) view;
      if (!Config.get().getRoboEnabled()) {
         return Promises.resolve(Collections.emptyList());
      }
      return hmsView
         .getLocalHmsServers()
            .flatMap(hms -> getVcExtPairs(hms)
            .filter(vex -> {
               // Keeps only pairings in which the HMS is paired with itself; getAllHmsPairs keeps
               // the opposite set.
               ServerInfo si = vex.getExtPair().getServer();
               ServerInfo pairSi =  vex.getExtPair().getPairServer();
               return si.equals(pairSi);
            })
            .materialize()
               .flatMap(event -> {
                  // materialize turns a failure into an event, so a failing HMS is logged and adds
                  // nothing instead of failing the whole reduce; complete events add nothing
                  // either.
                  switch (event.type) {
                     case complete:
                        break;
                     case error:
                        LOGGER.warn("Fail to get HMS sitePairData for {}: ", hms, event.error);
                        break;
                     default:
                        return Streams.just(event.item);
                  }
                  return Streams.empty();
               }))
            .reduce(new ArrayList<RoboPair>(),
                    (list, vex) -> {
                       RoboPair rp = new RoboPair();
                       rp.setVc(vex.getVcPair().getServer());
                       rp.setHms(vex.getExtPair().getServer());
                       list.add(rp);
                       return list;
                    }   )
            .thenApply(robos -> {
               robos.sort(_roboPairComparator);
               return robos;
            });
   }

   /**
    * Uses all four guids, so the same pairing seen from either site maps to one key.
    */
   static UnorderedKey getGroupByPairsUnorderedKey(VcExtPair vex) {
      String vcGuid = vex.getVcPair().getServer().getGuid();
      String pairVcGuid = vex.getVcPair().getPairServer().getGuid();
      String extGuid = vex.getExtPair().getServer().getGuid();
      String pairExtGuid = vex.getExtPair().getPairServer().getGuid();
      return new UnorderedKey(vcGuid, pairVcGuid, extGuid, pairExtGuid);
   }

   /**
    * Only the two VC guids count, so SRM and HMS pairings between the same two VCs, seen from
    * either side, land in one group.
    */
   private UnorderedKey getGroupByVcGuidsUnorderedKey(VcExtPair vex) {
      ServerPair vcPair = vex.getVcPair();
      return new UnorderedKey(vcPair.getServer().getGuid(),
                              vcPair.getPairServer().getGuid());
   }

   /**
    * Resolves to the VC guid of the host extension server, or to null when no guid is configured
    * or the lookup fails; in both cases site pairs are built without a bias.
    */
   private Promise<String> getVcGuidBias(ExtensionServersView view) {
      if (_hostServerGuid == null) {
         LOGGER.warn("Host server guid is not configured.");
         return Promises.resolve(null);
      }
      return view.getServerBy(_hostServerGuid)
                 .thenApply(ExtensionServer.class::cast)
                 .materialize()
                 .thenApply(pr -> {
                    if (pr.isSuccessful()) {
                       return pr.getResult().vc().guid();
                    } else {
                       LOGGER.warn("Unable to get server by guid: '{}'.", _hostServerGuid, pr.getError());
                       return null;
                    }
                 });
   }

   /**
    * SRM groups are handled first, each merged with the HMS group that has the same VC guids; HMS
    * groups left over then form HMS-only site pairs.
    */
   private List<DrSitePair> getSitePairs(List<VcExtPair> srmPairs, List<VcExtPair> hmsPairs, String vcGuidBias) {
      // srm vc group by vcguid
      Map<UnorderedKey, List<VcExtPair>> srmsByVcGuidUnordered =
         srmPairs.stream().collect(Collectors.groupingBy(this::getGroupByVcGuidsUnorderedKey));

      // hms vc group by vcguid
      Map<UnorderedKey, List<VcExtPair>> hmsesByVcGuidUnordered =
         hmsPairs.stream().collect(Collectors.groupingBy(this::getGroupByVcGuidsUnorderedKey));

      List<DrSitePair> result = new ArrayList<>();

      for (Map.Entry<UnorderedKey, List<VcExtPair>> entrySrmByVcGuidUnordered : srmsByVcGuidUnordered.entrySet()) {
         // Removing the matched HMS group keeps it out of the second loop, so no HMS pairing is
         // added twice.
         List<VcExtPair> hmsesUnordered = hmsesByVcGuidUnordered.remove(entrySrmByVcGuidUnordered.getKey());
         if (hmsesUnordered == null) {
            hmsesUnordered = Collections.<VcExtPair>emptyList();
         }
         List<VcExtPair> srmsUnordered = entrySrmByVcGuidUnordered.getValue();

         // groupingBy never creates an empty group, so the builder is set by the first SRM pairing
         // and is non-null by the time the HMS pairings are added.
         DrSitePairBuilder builder = null;
         for (VcExtPair srmPair : srmsUnordered) {
            if (builder == null) {
               ServerPair vcPair = srmPair.getVcPair();
               builder = new DrSitePairBuilder(vcPair.getServer().getGuid(),
                                               vcPair.getPairServer().getGuid(),
                                               vcGuidBias);
            }
            builder.addSrm(srmPair);
         }

         for (VcExtPair hmsPair : hmsesUnordered) {
            builder.addHms(hmsPair);
         }

         // Each built site pair's SRM list is ordered so that the host server's pairings come
         // first.
         for (DrSitePair dsp : builder.build()) {
            dsp.getSrmPairs().sort(_serverPairComparator);
            result.add(dsp);
         }
      }

      for (Map.Entry<UnorderedKey, List<VcExtPair>> entryHmsByVcGuidUnordered : hmsesByVcGuidUnordered.entrySet()) {
         List<VcExtPair> hmsesUnordered = entryHmsByVcGuidUnordered.getValue();

         DrSitePairBuilder builder = null;
         for (VcExtPair hmsPair : hmsesUnordered) {
            if (builder == null) {
               ServerPair vcPair = hmsPair.getVcPair();
               builder = new DrSitePairBuilder(vcPair.getServer().getGuid(),
                                               vcPair.getPairServer().getGuid(),
                                               vcGuidBias);
            }
            builder.addHms(hmsPair);
         }

         result.addAll(builder.build());
      }

      return result;
   }

   /**
    * Flattens the pairings of every local SRM server into one list; a server whose pairings fail
    * is logged and skipped, so the promise still succeeds with the other servers' pairings.
    */
   private Promise<List<VcExtPair>> getAllSrmPairs(SrmServersView view) {
      return view.getLocalSrmServers()
         .flatMap(srm -> getVcExtPairs(srm).materialize().flatMap(event -> {
            switch (event.type) {
               case error:
                  LOGGER.warn("Fail to get SRM sitePairData for {}: ", srm, event.error);
                  break;
               case complete:
                  break;
               default:
                  return Streams.just(event.item);
            }
            return Streams.empty();
         }))
      .collect()
      .thenApply(ArrayList::new);
   }

   /**
    * Excludes self-paired HMS pairings, which getRoboPairs handles, and skips any HMS server whose
    * pairings fail, after logging it.
    */
   private Promise<List<VcExtPair>> getAllHmsPairs(HmsServersView view) {
      return view.getLocalHmsServers()
         .flatMap(hms -> getVcExtPairs(hms)
         .filter(vex -> {
            ServerInfo si = vex.getExtPair().getServer();
            ServerInfo pairSi =  vex.getExtPair().getPairServer();
            return !si.equals(pairSi);
         })
         .materialize()
         .flatMap(event -> {
            switch (event.type) {
               case error:
                  LOGGER.warn("Fail to get HMS sitePairData for {}: ", hms, event.error);
                  break;
               case complete:
                  break;
               default:
                  return Streams.just(event.item);
            }
            return Streams.<VcExtPair>empty();
         }))
      .collect()
      .thenApply(ArrayList::new);
   }

   /**
    * The local VC and extension info promises are created once per server and shared by all of its
    * pairings. For each PairSetup, two consumers are applied through reduce to a new VcExtPair, so
    * the emitted record has both pairs set once both promises resolve.
    */
   private Stream<VcExtPair> getVcExtPairs(ExtensionServer<?> extServer) {
      Promise<ServerInfo> vcInfo = getServerInfo(extServer.vc());
      Promise<ServerInfo> extInfo = getServerInfo(extServer);

      return extServer.getPairs()
         .flatMap(ps -> {
            Promise<ServerInfo> pairVcInfo = createPairVcInfo(ps);
            Promise<Consumer<VcExtPair>> vcApplier = vcInfo
               .thenCombine(pairVcInfo, ServerPair::new)
               .thenApply(sp -> vex -> vex.setVcPair(sp));

            Promise<ServerInfo> pairExtInfo = createPairExtInfo(ps);
            Promise<Consumer<VcExtPair>> extApplier = extInfo
               .thenCombine(pairExtInfo, ServerPair::new)
               .thenApply(sp -> vex -> vex.setExtPair(sp));

            return Streams
               .from(vcApplier, extApplier)
               .reduce(new VcExtPair(),
                       (vex, consumer) -> {
                          consumer.accept(vex);
                          return vex;
                       });
         });
   }

   /**
    * If the name lookup fails, the URL host stands in as the name and the status becomes WARNING;
    * certificate warnings are read from the server either way.
    */
   private Promise<ServerInfo> getServerInfo(Server<?> server) {
      return server.getName()
         .materialize()
         .thenApply(result -> {
            final String name;
            final ServerStatus status;
            if (result.isSuccessful()) {
               name = result.getResult();
               status = ServerStatus.OK;
            } else {
               name = server.url().getHost();
               status = ServerStatus.WARNING;
            }

            return new ServerInfo(server.guid(), name, status, getServerWarnings(server));
         });
   }

   /**
    * Starts from the guid and name recorded in the PairSetup, so the info exists even if the
    * paired server cannot be reached; status and warnings are filled in later.
    */
   private Promise<ServerInfo> createPairVcInfo(PairSetup<?> ps) {
      Promise<Server<?>> pairVcPromise = ps.getPairServer().thenApply(ExtensionServer::vc);
      ServerInfo serverInfo = new ServerInfo(ps.pairVcGuid(), ps.pairVcName());
      return getServerInfoPromise(serverInfo, pairVcPromise.thenCompose(Server::getStatus), pairVcPromise);
   }

   private Promise<ServerInfo> createPairExtInfo(PairSetup<?> ps) {
      // The identity mapping only widens the promise type to Promise<Server<?>> for
      // getServerInfoPromise.
      Promise<Server<?>> pairServerPromise = ps.getPairServer().thenApply(s -> s);
      ServerInfo serverInfo = new ServerInfo(ps.pairServerGuid(), ps.pairServerName());
      return getServerInfoPromise(serverInfo, pairServerPromise.thenCompose(Server::getStatus), pairServerPromise);
   }

   /**
    * Mutates and returns the given ServerInfo once both results are in: a failed status lookup
    * gives WARNING, and a failed server lookup gives no certificate warnings.
    */
   private Promise<ServerInfo> getServerInfoPromise(ServerInfo serverInfo, Promise<Server.Status> statusPromise,
                                                    Promise<Server<?>> serverPromise) {
      Promise<Consumer<ServerInfo>> statusConsumer = statusPromise.materialize()
         .thenApply(pr -> si -> si.setStatus(getServerStatus(pr)));
      Promise<Consumer<ServerInfo>> serverWarningsConsumer = serverPromise.materialize()
         .thenApply(pr -> si -> si.setCertificateWarnings(getServerWarnings(pr)));
      return Streams.from(statusConsumer, serverWarningsConsumer)
         .reduce(serverInfo, (si, consumer) -> {
            consumer.accept(si);
            return si;
         });
   }

   /**
    * Any status other than ok, and any failed lookup, maps to WARNING.
    */
   private ServerStatus getServerStatus(PromiseResult<Server.Status> result) {
      final ServerStatus status;
      if (result.isSuccessful()) {
         Server.Status ss = result.getResult();
         if (ss == Server.Status.ok) {
            status = ServerStatus.OK;
         } else {
            status = ServerStatus.WARNING;
         }
      } else {
         status = ServerStatus.WARNING;
      }
      return status;
   }

   private List<CertificateWarningData> getServerWarnings(PromiseResult<?> serverResult) {
      if (!serverResult.isSuccessful()) {
         return Collections.emptyList();
      }
      Server<?> server = (Server<?>) serverResult.getResult();
      return getServerWarnings(server);
   }

   /**
    * Only certificates with status AboutToExpire become warnings; each warning carries the server
    * type, guid and URL host.
    */
   private List<CertificateWarningData> getServerWarnings(Server<?> server) {
      List<CertificateValidityInfo> infos = server.certificateIssues();
      if (CollectionUtils.isEmpty(infos)) {
         return Collections.emptyList();
      }
      return infos.stream()
         .filter(info -> info.getStatus() == CertificateValidityInfo.Status.AboutToExpire)
         .map(validityInfo ->
                 new CertificateWarningData(getServerType(server),
                                            server.guid(),
                                            server.url().getHost(),
                                            validityInfo))
         .collect(Collectors.toList());
   }

   /**
    * VC and HMS are recognised by class; every other server is reported as SRM.
    */
   private WarnServerType getServerType(Server<?> server) {
      if (server instanceof VcServer) {
         return WarnServerType.VC;
      } else if (server instanceof HmsServer) {
         return WarnServerType.HMS;
      }
      return WarnServerType.SRM;
   }
}
