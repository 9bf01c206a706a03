/*
 * Checks one PSC's lookup service by querying its SSO registrations and passing the answer to a
 * consistency watcher, then lists the SSO, VC, SPBM, SRM and HMS registrations it reports and
 * probes each one. Each listed SSO gets its own negotiator and the same federation test. Each
 * vmomi-style service goes through a helper that finds its endpoint, builds a trust store from the
 * endpoint certificates and calls getContent. Tests and probes only log their outcome, so only a
 * failure to list registrations fails the returned promise. An instance runs at most once.
 */
package com.vmware.srm.client.infrastructure.health.lsppconsistency;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.BaseLsppNode;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.LsppConsistencyWatcher;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.vmomi.hms.HmsServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.is.InventoryServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.pbm.SpbmServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vc.VcServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The class is responsible for checking if the PSC at the specified URL reports consistent federation. Optionally
 *  it also probes all SSO services discovered with the SSO at specified URL.
 * <p/>
 *  The class applies heuristics to asses if the federation is indeed consistent. No certainty can be expected though - any of
 * the affected vecs is just in the process of regenerating its certificates etc etc.
 * <p/>
 * WARNING!!! the checking of federation is prone to false failures. Do we want to disable it? or log only?
 */
public class LsppConsistencyChecker {
   private static final Logger LOGGER = LoggerFactory.getLogger(LsppConsistencyChecker.class);

   /**
    * URL and thumbprint are handed together to the top-level negotiator; the URL also appears in
    * every log message.
    */
   private final URI _lsppUrl;

   private final String _lsppThumbprint;

   /**
    * One watcher serves the whole check: the top-level test and every nested SSO test pass their
    * query results to its tryAdd, and federationChanged is its callback.
    */
   private final LsppConsistencyWatcher _watcher = new LsppConsistencyWatcher(this::federationChanged);

   /**
    * getAndSet flips the flag atomically, so even two concurrent doCheck calls see exactly one
    * false and only one check runs.
    */
   private final AtomicBoolean _ran = new AtomicBoolean(false);

   /**
    * Creates the ConsistencyChecker, initializes the endpoint and its thumbprint.
    * @param lsppUrl      the url of the PSC to check.
    * @param lsppThumbprint     the thumbprint of the PSC.
    */
   public LsppConsistencyChecker(URI lsppUrl, String lsppThumbprint) {
      _lsppUrl = lsppUrl;
      _lsppThumbprint = lsppThumbprint;
   }

   /**
    * The returned promise fails only on a second call, when either call below throws
    * synchronously, or when listing registrations fails, because testFederation itself never
    * rejects.
    */
   public Promise<Void> doCheck() {
      if (_ran.getAndSet(true)) {
         return Promises.reject(new IllegalStateException("Already ran."));
      }

      LOGGER.info("Starting check for PSC at '{}'", _lsppUrl);

      Promise<Map<Types.LsppType, Set<LsppService>>> servicesMap;
      LsppNegotiator ln = new LsppNegotiator(_lsppUrl, _lsppThumbprint);
      Promise<Void> testFederation;

      // Both calls share ln, and a synchronous throw leaves no promise to close it later, so the
      // catch block closes it before rejecting.
      try {
         testFederation = testFederation(ln);
         servicesMap = LsppHelper.listServers(
               ln,
               Types.LsppType.Sso,
               Types.LsppType.Vc,
               Types.LsppType.Spbm,
               Types.LsppType.Srm,
               Types.LsppType.Hms);
      } catch (Exception exc) {
         LOGGER.error("Failed to perform check for PSC at '{}': ", _lsppUrl, exc);

         ln.close();

         return Promises.reject(exc);
      }

      // materialize on both sides lets the combiner run whether each promise succeeded or failed,
      // so ln is closed only once both requests have settled.
      testFederation.materialize()
                    .thenCombine(servicesMap.materialize(), (u1, u2) -> {
                       ln.close();

                       return null;
                    });

      // A listing failure rejects doCheck; otherwise it resolves once every probe started in
      // checkServers has finished.
      return servicesMap.thenCompose(this::checkServers);
   }

   /**
    * Each helper carries the endpoint type and protocol to look for in a registration, and SPBM
    * alone uses https instead of vmomi. One promise per registration is merged into a stream. Each
    * is materialized and mapped to null first, so a failing probe cannot end the stream early.
    * Registration kinds without a case are skipped.
    */
   private Promise<Void> checkServers(Map<Types.LsppType, Set<LsppService>> map) {
      VmomiProbeHelper vcHelper = new VmomiProbeHelper("com.vmware.vim", "vmomi") {
         @Override
         protected VmomiServiceImpl<?, ?> createService(LsppService vcReg, URI url, KeyStore trustStore) {
            return new VcServiceImpl(url, trustStore, null);
         }
      };

      VmomiProbeHelper spbmHelper = new VmomiProbeHelper("com.vmware.vim.pbm", "https") {
         @Override
         protected VmomiServiceImpl<?, ?> createService(LsppService spbmReg, URI url, KeyStore trustStore) {
            return new SpbmServiceImpl(url, trustStore, null, () -> Promises.resolve(null));
         }
      };

      VmomiProbeHelper isHelper = new VmomiProbeHelper("com.vmware.cis.inventory.server", "vmomi") {
         @Override
         protected VmomiServiceImpl<?, ?> createService(LsppService isReg, URI url, KeyStore trustStore) {
            return new InventoryServiceImpl(url, trustStore, null);
         }
      };

      VmomiProbeHelper srmHelper = new VmomiProbeHelper("com.vmware.dr.vcDr", "vmomi") {
         @Override
         protected VmomiServiceImpl<?, ?> createService(LsppService reg, URI url, KeyStore trustStore) {
            // Falls back to the default path when the registration has no supportedVmodlVersions
            // attribute.
            return new SrmServiceImpl(
                  url,
                  trustStore,
                  null,
                  reg.getAttributes().getOrDefault("supportedVmodlVersions", "/vcdr/vmomi/drserviceversions.xml"));
         }
      };

      VmomiProbeHelper hmsHelper = new VmomiProbeHelper("com.vmware.vim.hms", "vmomi") {
         @Override
         protected VmomiServiceImpl<?, ?> createService(LsppService reg, URI url, KeyStore trustStore) {
            return new HmsServiceImpl(url, trustStore, null);
         }
      };

      Stream<Void> all = Streams.empty();

      for (Map.Entry<Types.LsppType, Set<LsppService>> entry : map.entrySet()) {
         for (LsppService reg : entry.getValue()) {
            switch (entry.getKey()) {
            case Sso: {
               var nestedLn = BaseLsppNode.createNegotiator(reg);

               // materialize yields a result even on failure, so onSuccess runs either way and the
               // nested negotiator is closed once its query settles.
               Promise<Void> testFed =
                     testFederation(nestedLn).materialize().onSuccess(unused -> nestedLn.close()).thenApply(unused -> null);

               all = all.merge(testFed);

               break;
            }

            case Vc: {
               all =
                     all.merge(vcHelper.probe(reg).materialize().thenApply(unused -> null));
               break;
            }

            case Spbm: {
               all = all.merge(spbmHelper.probe(reg).materialize().thenApply(unused -> null));
               break;
            }

            case Is: {
               all = all.merge(isHelper.probe(reg).materialize().thenApply(unused -> null));
               break;
            }

            case Srm: {
               all = all.merge(srmHelper.probe(reg).materialize().thenApply(unused -> null));
               break;
            }

            case Hms: {
               all = all.merge(hmsHelper.probe(reg).materialize().thenApply(unused -> null));
               break;
            }

            default:
               break;
            }
         }
      }

      // collect waits for every merged promise, and materialize keeps a failed collection from
      // rejecting, so this always resolves and logs completion.
      return all.collect().materialize().thenApply(pr -> {
         // at this point we ignore the failures of individual services. We assume only infra consistency on this level.
         LOGGER.info("Completed check for PSC at '{}'", _lsppUrl);

         return null;
      });
   }

   /**
    * A failed query is logged as a connection error. A result that tryAdd refuses is logged as an
    * inconsistent federation, and anything else as OK. The promise resolves to null in all three
    * cases.
    */
   private Promise<Void> testFederation(LsppNegotiator ln) {
      return ln.query(Types.SSO).materialize().thenApply(pr -> {
         if (!pr.isSuccessful()) {
            LOGGER.error("Failed to connect to LSPP at '{}':", ln.getUrl(), pr.getError());
         } else {
            if (!_watcher.tryAdd(pr.getResult(), ln::getUrl)) {
               LOGGER.error("Inconsistent PSC federation at '{}'", ln.getUrl());
            } else {
               LOGGER.info("Connection to LSPP at '{}' OK.", ln.getUrl());
            }
         }

         return null;
      });
   }

   /**
    * Success and failure of getContent are both only logged, and the promise resolves to null
    * either way.
    */
   private <TContext, TSyms> Promise<Void> probeVmomiServer(Service<TContext, TSyms> service) {
      return service.getContent().materialize().thenApply(pr -> {
         if (pr.isSuccessful()) {
            LOGGER.info("Connection to '{}' OK.", service);
         } else {
            LOGGER.warn("Failed to connect to '{}':", service, pr.getError());
         }

         return null;
      });
   }


   /**
    * Holds the probe steps shared by all vmomi-style services, and subclasses only choose the
    * implementation to build. It is an inner class so probe can reach probeVmomiServer.
    */
   private abstract class VmomiProbeHelper {
      private final String _epType;
      private final String _epProtocol;

      VmomiProbeHelper(String epType, String epProtocol) {
         _epType = epType;
         _epProtocol = epProtocol;
      }

      protected abstract VmomiServiceImpl<?,?> createService(LsppService reg, URI url, KeyStore trustStore);

      /**
       * Rejects when no endpoint matches this helper's protocol and type, or when the endpoint
       * certificates cannot form a trust store. Otherwise the result comes from probeVmomiServer
       * and resolves even if the server is unreachable.
       */
      final Promise<Void> probe(LsppService vmomiReg) {
         LsppServiceEndpoint vmomiEp = LsppHelper.getEndpoint(vmomiReg, _epProtocol, _epType);

         if (vmomiEp == null) {
            return Promises.reject(new RuntimeException("No vmomi endpoint found for " + vmomiReg));
         }

         KeyStore store;

         try {
            store = CertificateUtils.createTrustStore(vmomiEp.getCertificates());
         } catch (GeneralSecurityException | IOException e) {
            return Promises.reject(e);
         }

         VmomiServiceImpl<?, ?> service = createService(vmomiReg, vmomiEp.url, store);
         Promise<Void> result = probeVmomiServer(service);

         // dispose hangs off the materialized result, so the service is released after the probe
         // whether it succeeded or failed.
         result.materialize().onSuccess(unused -> service.dispose());

         return result;
      }
   }

   private void federationChanged(LsppConsistencyWatcher watcher, URI lsppUrl) {
      // TODO: Check and raise events here?
   }
}
