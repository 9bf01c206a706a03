/*
 * Builds and holds a user's view of the servers. init reads the VC, SRM and HMS registrations from
 * the local lookup service, creates a server object for each usable registration, logs each one in
 * with the user's token, and publishes a ServersViewImpl. A pair log-in repeats these steps
 * against a pair setup's own lookup service, keeps only the registrations that match the pair's
 * GUIDs, and then hands the pair's extension server to the pair setup. Each server created is
 * added to the shared _servers list under that list's lock, so destroy disposes local and pair
 * servers alike. Remote log-in data are kept by request id in a concurrent map.
 */
package com.vmware.srm.client.topology.impl.core;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.lspp.LsppServiceImpl;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.DrSecurityTokenService;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.view.ServerImpl;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.hms.HmsServerImpl;
import com.vmware.srm.client.topology.impl.view.availability.srm.SrmServerImpl;
import com.vmware.srm.client.topology.impl.view.vc.VcServerImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.hms.HmsServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vc.VcServiceImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user's topology: the vCenter, SRM and HMS servers that the site's lookup service lists, each
 * logged in with the user's token, and their pair setups.
 */
public class TopologyImpl implements Topology {

   private static final Logger LOGGER = LoggerFactory.getLogger(TopologyImpl.class);

   /**
    * These endpoint types pick out the API endpoint of each kind of registration.
    */
   private static final String VC_ENDPOINT = "com.vmware.vim";
   private static final String SRM_ENDPOINT = "com.vmware.dr.vcDr";
   private static final String HMS_ENDPOINT = "com.vmware.vim.hms";
   /**
    * Names the registration attribute where an SRM gives the location of its supported API
    * versions; the path is used when the attribute is absent.
    */
   private static final String SRM_VERSIONS_ATTRIBUTE = "supportedVmodlVersions";
   private static final String SRM_VERSIONS_PATH = "/vcdr/vmomi/drserviceversions.xml";
   /**
    * The lifetime requested for password log-ins is 8 h × 3600 s = 28800 seconds.
    */
   private static final long PAIR_TOKEN_LIFETIME_S = 8 * 60 * 60;

   /**
    * Hands out the user's token until it expires.
    */
   private static final class UserTokenProvider implements TokenProvider {
      private final SamlToken _token;

      UserTokenProvider(SamlToken token) {
         _token = token;
      }

      @Override
      public Promise<SamlToken> getToken() {
         // An expired token is not renewed: the promise rejects, so each call after expiry fails
         // until a new log-in.
         return _token.getExpirationTime().after(new Date())
               ? Promises.resolve(_token)
               : Promises.reject(new AuthenticationTokenNotAvailable("The token of " + _token.getSubject() + " has expired."));
      }

      @Override
      public <T> Promise<T> createLoginStub(T stub) {
         // Because the token is attached inside thenApply, a rejected getToken rejects the stub
         // promise as well.
         return getToken().thenApply(token -> Client.withToken(stub, token.toXml()));
      }
   }

   private final URI _lsppUrl;
   private final String _lsppThumbprint;
   /**
    * Holds every server this topology created, local and pair. Access is guarded by synchronizing
    * on the list itself, and destroy empties it.
    */
   private final List<ServerImpl<?>> _servers = new ArrayList<>();
   /**
    * Stays null until init has read the registrations, and isAuthenticated reports false while it
    * is null.
    */
   private volatile ServersViewImpl _view;
   private volatile boolean _destroyed;
   /**
    * A concurrent map, because remote log-in data may be set and read from different threads.
    */
   private final Map<String, RemoteLoginServerData> _remoteLogins = new ConcurrentHashMap<>();

   public TopologyImpl(URI lsppUrl, String lsppThumbprint) {
      _lsppUrl = lsppUrl;
      _lsppThumbprint = lsppThumbprint;
   }

   /**
    * Reads the registrations and starts the log-ins; the view's local servers come once all
    * log-ins have ended. An SRM or HMS whose vCenter is not listed is left out.
    *
    * @param suToken the solution user's token; the servers take the user's token alone
    * @param userToken the user's token
    */
   public Promise<ServersViewImpl> init(SamlToken suToken, SamlToken userToken) {
      // This lookup client serves only this read, and the last step disposes it whatever the
      // outcome.
      LsppServiceImpl lspp = LsppServiceImpl.create(_lsppUrl, _lsppThumbprint, LsppServiceImpl.VmodlVersion.v2);
      // Every local server shares this one provider and so the same user token.
      TokenProvider tokens = new UserTokenProvider(userToken);
      // The three lists are requested together and awaited with Promises.all.
      Promise<List<LsppService>> vcRegs = lspp.list(Types.LsppType.Vc);
      Promise<List<LsppService>> srmRegs = lspp.list(Types.LsppType.Srm);
      Promise<List<LsppService>> hmsRegs = lspp.list(Types.LsppType.Hms);
      return Promises.all(vcRegs, srmRegs, hmsRegs)
            .thenApply(regs -> {
               // createServers drops any SRM or HMS registration whose VC is not in vcRegs.
               List<ServerImpl<?>> servers = createServers(regs.getResult(vcRegs), regs.getResult(srmRegs),
                     regs.getResult(hmsRegs), tokens);
               // Servers are recorded before their log-ins start, so destroy can dispose them even
               // while log-ins are still running.
               synchronized (_servers) {
                  _servers.addAll(servers);
               }
               // The view is returned at once and is given a promise of its servers that settles
               // after the log-ins; each failed log-in is logged as a warning.
               _view = new ServersViewImpl(Promises.allWithException(servers.stream()
                     .map(server -> server.login().onError(e -> LOGGER.warn("Log-in to {} failed.", server, e)))
                     .toArray(Promise[]::new))
                     .thenApply(unused -> servers));
               return _view;
            })
            .materialize()
            .thenApply(pr -> {
               // materialize turns success or failure into a value, so the lookup client is
               // disposed in both cases before a failure is rethrown unchecked.
               lspp.dispose();
               if (!pr.isSuccessful()) {
                  throw Exceptions.getRuntimeException(pr.getError());
               }
               return pr.getResult();
            });
   }

   @Override
   @SuppressWarnings("unchecked")
   public <V extends ServersView> V getView() {
      // This unchecked cast hands the one ServersViewImpl out as whichever view type the caller
      // asks for; the result is null before init has set it.
      return (V) _view;
   }

   @Override
   public boolean isAuthenticated() {
      // True only after init has set the view and before destroy runs.
      return _view != null && !_destroyed;
   }

   /**
    * Logs the servers out.
    */
   public void destroy() {
      // The flag is set first, so isAuthenticated reports false before disposal begins.
      _destroyed = true;
      synchronized (_servers) {
         // Disposal runs under the lock, so a concurrent init or pair log-in cannot add servers
         // while the list is cleared.
         _servers.forEach(ServerImpl::dispose);
         _servers.clear();
      }
   }

   /**
    * Gets a token of the pair's site from its STS for the user and password.
    */
   @Override
   public Promise<?> loginPair(PairSetup<?> pairSetup, String user, String password) {
      // A pair setup from another implementation fails this cast with ClassCastException.
      PairSetupImpl<?> ps = (PairSetupImpl<?>) pairSetup;
      LsppServiceImpl lspp = LsppServiceImpl.create(ps.pairLsppUrl(), ps.pairLsppThumbprint(),
            LsppServiceImpl.VmodlVersion.v2);
      // Only the first SSO registration is used, and an empty list rejects the token with
      // IllegalStateException.
      Promise<SamlToken> token = lspp.list(Types.LsppType.Sso).thenCompose(ssoRegs -> Promises.from(() -> {
         if (ssoRegs.isEmpty()) {
            throw new IllegalStateException("No SSO registration at " + ps.pairLsppUrl());
         }
         DrSecurityTokenService sts = SsoFacade.createSts(ssoRegs.get(0));
         try {
            return sts.acquireToken(user, password, PAIR_TOKEN_LIFETIME_S);
         } finally {
            // The STS client is disposed whether acquireToken returns or throws.
            sts.dispose();
         }
      }));
      // materialize succeeds with either outcome, so the lookup client is disposed whether or not
      // a token was obtained.
      token.materialize().onSuccess(unused -> lspp.dispose());
      // A token obtained with a password is not renewed, so calls start to fail once its
      // 28800-second lifetime ends.
      return token.thenCompose(t -> loginPair(ps, new UserTokenProvider(t)));
   }

   @Override
   public Promise<?> loginPair(String requestId, PairSetup<?> pairSetup, SamlToken token,
         TokenProvider.RefreshData refreshData) {
      PairSetupImpl<?> ps = (PairSetupImpl<?>) pairSetup;
      LOGGER.info("Remote log-in {} to {}.", requestId, ps);
      // A token from a remote log-in is renewed through its refresh data when it expires and is
      // checked against the pair's lookup service.
      return loginPair(ps, new RemoteLoginTokenProvider(token, refreshData, ps.pairLsppUrl(),
            ps.pairLsppThumbprint()));
   }

   @Override
   public void setRemoteLoginServer(String requestId, RemoteLoginServerData data) {
      // A later put for the same request id replaces the earlier data.
      _remoteLogins.put(requestId, data);
   }

   @Override
   public RemoteLoginServerData getRemoteLoginServer(String requestId) {
      // Returns null for an unknown request id.
      return _remoteLogins.get(requestId);
   }

   /**
    * Logs the pair server and its vCenter in, from the registrations of the pair's lookup service,
    * with the tokens; the pair setup then gives that server.
    */
   private Promise<Void> loginPair(PairSetupImpl<?> ps, TokenProvider tokens) {
      LsppServiceImpl lspp = LsppServiceImpl.create(ps.pairLsppUrl(), ps.pairLsppThumbprint(),
            LsppServiceImpl.VmodlVersion.v2);
      Promise<List<LsppService>> vcRegs = lspp.list(Types.LsppType.Vc);
      Promise<List<LsppService>> srmRegs = lspp.list(Types.LsppType.Srm);
      Promise<List<LsppService>> hmsRegs = lspp.list(Types.LsppType.Hms);
      // The lists are narrowed to the pair: the VC by pairVcGuid, and SRM and HMS by
      // pairServerGuid, matched against each registration id.
      Promise<List<ServerImpl<?>>> servers = Promises.all(vcRegs, srmRegs, hmsRegs)
            .thenApply(regs -> createServers(only(regs.getResult(vcRegs), ps.pairVcGuid()),
                  only(regs.getResult(srmRegs), ps.pairServerGuid()),
                  only(regs.getResult(hmsRegs), ps.pairServerGuid()), tokens));
      // The lookup client is disposed once the registrations are read, whether or not that
      // succeeded.
      servers.materialize().onSuccess(unused -> lspp.dispose());
      return servers.thenCompose(list -> {
         // Only ExtensionServer entries qualify. If no SRM or HMS registration matched
         // pairServerGuid, or if createServers dropped it because its VC did not match pairVcGuid,
         // the pair log-in rejects with GetPairFailedException.
         ServerImpl<?> pair = list.stream().filter(server -> server instanceof ExtensionServer)
               .findFirst().orElse(null);
         if (pair == null) {
            return Promises.reject(new ExtensionServer.GetPairFailedException(ps.pairServerGuid()));
         }
         // Servers are recorded only when a pair server exists, so destroy also disposes the
         // pair's servers.
         synchronized (_servers) {
            _servers.addAll(list);
         }
         // Unlike init, any failed log-in here rejects the whole pair log-in, and the pair setup
         // does not receive the server.
         return Promises.all(list.stream().map(ServerImpl::login).toArray(Promise[]::new))
               .thenApply(unused -> {
                  // The pair setup gets the server only after every server in the list, its VC
                  // included, has logged in.
                  ps.setPairServer((ExtensionServer<?>) pair);
                  return null;
               });
      });
   }

   private static List<LsppService> only(List<LsppService> regs, String guid) {
      // A registration is kept only when its id equals the GUID exactly.
      return regs.stream().filter(reg -> reg.getId().equals(guid)).collect(Collectors.toList());
   }

   /**
    * The servers of the registrations, with the tokens; an SRM or HMS whose vCenter is not among
    * them is left out.
    */
   private static List<ServerImpl<?>> createServers(List<LsppService> vcRegs, List<LsppService> srmRegs,
         List<LsppService> hmsRegs, TokenProvider tokens) {
      // The map keeps insertion order, so the result lists the VC servers first, in registration
      // order.
      Map<String, VcServerImpl> vcs = new LinkedHashMap<>();
      for (LsppService reg : vcRegs) {
         LsppServiceEndpoint ep = LsppHelper.getVmomiEndpoint(reg, VC_ENDPOINT);
         // A VC registration without a VC endpoint is skipped, and this also drops any SRM or HMS
         // registration that names that VC.
         if (ep != null) {
            vcs.put(reg.getId(), new VcServerImpl(reg.getId(),
                  new VcServiceImpl(ep.url, trustStore(ep), tokens), ep.getCertificates()));
         }
      }
      List<ServerImpl<?>> servers = new ArrayList<>(vcs.values());
      for (LsppService reg : srmRegs) {
         // guids[0] is the VC that the SRM belongs to and guids[1] is the SRM's own GUID; the
         // array is null when the registration does not yield them.
         String[] guids = LsppHelper.extractVcAndSrmGuid(reg);
         LsppServiceEndpoint ep = LsppHelper.getVmomiEndpoint(reg, SRM_ENDPOINT);
         if (guids != null && ep != null && vcs.containsKey(guids[0])) {
            // Each server gets its own trust store built from its endpoint certificates, and an
            // SRM is also given the location of its API versions.
            servers.add(new SrmServerImpl(guids[1], new SrmServiceImpl(ep.url, trustStore(ep), tokens,
                  reg.getAttributes().getOrDefault(SRM_VERSIONS_ATTRIBUTE, SRM_VERSIONS_PATH)),
                  ep.getCertificates(), vcs.get(guids[0])));
         } else {
            // A skipped registration is only logged; the caller still gets the other servers.
            LOGGER.warn("Left out SRM registration {}.", reg);
         }
      }
      for (LsppService reg : hmsRegs) {
         // As for SRM, guids[0] is the VC the HMS belongs to and guids[1] is the HMS GUID.
         String[] guids = LsppHelper.extractVcAndHmsGuid(reg);
         LsppServiceEndpoint ep = LsppHelper.getVmomiEndpoint(reg, HMS_ENDPOINT);
         if (guids != null && ep != null && vcs.containsKey(guids[0])) {
            servers.add(new HmsServerImpl(guids[1], new HmsServiceImpl(ep.url, trustStore(ep), tokens),
                  ep.getCertificates(), vcs.get(guids[0])));
         } else {
            LOGGER.warn("Left out HMS registration {}.", reg);
         }
      }
      return servers;
   }

   private static KeyStore trustStore(LsppServiceEndpoint ep) {
      try {
         return CertificateUtils.createTrustStore(ep.getCertificates());
      } catch (Exception e) {
         // A certificate that fails to load becomes an unchecked exception, which fails the
         // createServers step and so the caller's promise.
         throw Exceptions.getRuntimeException(e);
      }
   }
}
