/*
 * Completes a remote login to a paired server from a POST. The caller's session must hold an
 * authenticated Topology, or the answer is 401. The request id must map to stored remote-login
 * data, and the request must carry a base64 SAML token and a refresh-token JWT that expires more
 * than a minute from now, or the answer is 400. RemoteLoginController then runs a chain of stages,
 * each returning the next: resolve the pair setup, validate the token against the pair's lookup
 * service, build refresh data from the server's vmomi endpoint, log in the pair, and redirect to
 * the stored URL.
 */
package com.vmware.srm.client.infrastructure.authentication.remotelogin;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.authentication.SessionWrapper;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.oauth2.OAuth2VapiUtils;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.sso.external.jwt.JwtUtils;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLoginEndpointServlet extends HttpServlet {
   /**
    * Immutable holder of what TokenProvider needs to renew the login later: the refresh URL, the
    * SSL verifier and trust store, the JWT expiry and the refresh token.
    */
   private static final class RefreshDataImpl implements TokenProvider.RefreshData {
      private final URI _url;
      private final ThumbprintVerifier _verifier;
      private final KeyStore _trustStore;
      private final Date _expireDate;
      private final String _refreshToken;

      private RefreshDataImpl(URI url,
                              ThumbprintVerifier verifier,
                              KeyStore trustStore,
                              Date expireDate,
                              String refreshToken) {
         _url = url;
         _verifier = verifier;
         _trustStore = trustStore;
         _expireDate = expireDate;
         _refreshToken = refreshToken;
      }

      @Override
      public URI getUrl() {
         return _url;
      }

      public ThumbprintVerifier getVerifier() {
         return _verifier;
      }

      public KeyStore getTrustStore() {
         return _trustStore;
      }

      @Override
      public Date getGetExpiresAt() {
         return _expireDate;
      }

      @Override
      public String getRefreshToken() {
         return _refreshToken;
      }
   }

   /**
    * All fields come from doPost after its checks have passed; the stages below only read them.
    */
   private static class RemoteLoginController extends BaseAsyncController {
      private final Topology _topology;
      private final String _requestId;
      private final String _serverGuid;
      private final String _redirectUrl;
      private final String _samlTokenAsXml;
      private final String _refreshToken;
      private final Date _expireDate;

      public RemoteLoginController(HttpServletRequest request,
                                   HttpServletResponse response,
                                   Topology topology,
                                   String requestId,
                                   String serverGuid,
                                   String redirectUrl,
                                   String samlTokenAsXml,
                                   String refreshToken,
                                   Date expireDate) {
         super(request, response);
         _topology = topology;
         _requestId = requestId;
         _serverGuid = serverGuid;
         _redirectUrl = redirectUrl;
         _samlTokenAsXml = samlTokenAsXml;
         _refreshToken = refreshToken;
         _expireDate = expireDate;
      }

      @Override
      protected HttpProcessStage createPipeline() {
         return this::getPairSetup;
      }

      /**
       * materialize() turns the lookup into an outcome so that failures can be inspected instead
       * of ending the chain. A success resolves null, meaning no login is needed. A
       * ServerByPairSetupException resolves to the picked pair setup, or rejects with the
       * localized "noEligiblePairSetup" message. Any other error is rejected unchanged.
       */
      Stream<HttpProcessStage> getPairSetup() {
         return _topology.getView().getServerBy(_serverGuid).materialize()
            .thenCompose(pr -> {
               if (pr.isSuccessful()) {
                  return Promises.resolve(null);
               }

               if (pr.getError() instanceof ExtensionServersView.ServerByPairSetupException) {
                  ExtensionServersView.ServerByPairSetupException sbpsExc =
                     (ExtensionServersView.ServerByPairSetupException) pr.getError();
                  PairSetup<?> ps = pick(sbpsExc);
                  if (ps == null) {
                     return Promises.reject(new RuntimeException(L10N.localize("noEligiblePairSetup",
                                                                               _serverGuid)));
                  }
                  return Promises.resolve(ps);
               }

               return Promises.reject(pr.getError());
            })
            .toStream()
            .flatMap(ps -> {
               // With a null pair setup the server was found without logging in, so the caller is
               // sent straight to the redirect URL and the pipeline ends with an empty stream.
               if (ps == null) {
                  try {
                     _response.sendRedirect(_redirectUrl);
                  } catch (IOException e) {
                     LOGGER.warn("Failed to send redirect.", e);
                     return Promises.reject(e);
                  }
                  return Streams.empty();
               }

               // The next stage is wrapped in a lambda, so token validation runs only when the
               // pipeline pulls that stage.
               return Streams.<HttpProcessStage>just(() -> validateSamlToken(ps));
            });
      }

      Stream<HttpProcessStage> validateSamlToken(PairSetup<?> ps) {
         PairSetupImpl<?> psImpl = (PairSetupImpl<?>) ps;
         // The XML token is checked against the pair's lookup service URL and thumbprint; the
         // resulting SamlToken is carried into the next stage.
         return SsoUtils.createSamlToken(_samlTokenAsXml,
                                         psImpl.pairLsppUrl(),
                                         psImpl.pairLsppThumbprint())
            .<HttpProcessStage>thenApply(samlToken -> () -> createRefreshData(ps, samlToken))
            .toStream();
      }

      /**
       * Chooses the registration lookup by pair type. For SrmPairSetup it reads the SRM
       * registration's "com.vmware.dr.vcDr" vmomi endpoint; for any other type it reads the HMS
       * registration's "com.vmware.vim.hms" endpoint. A missing endpoint makes requireNonNull
       * throw a NullPointerException with the given message.
       */
      Stream<HttpProcessStage> createRefreshData(PairSetup<?> ps, SamlToken samlToken) {
         PairSetupImpl<?> psImpl = (PairSetupImpl<?>) ps;
         Promise<LsppServiceEndpoint> vmomiEp;
         if (ps instanceof SrmPairSetup) {
            vmomiEp = OAuth2VapiUtils.getSrmByGuid(psImpl.pairLsppUrl(),
                                                   psImpl.pairLsppThumbprint(),
                                                   psImpl.pairServerGuid())
               .thenApply(srmReg -> Objects.requireNonNull(LsppHelper.getVmomiEndpoint(srmReg, "com.vmware.dr.vcDr"),
                                                           "No srm vmomi endpoint"));

         } else {
            vmomiEp = OAuth2VapiUtils.getHmsByGuid(psImpl.pairLsppUrl(),
                                                   psImpl.pairLsppThumbprint(),
                                                   psImpl.pairServerGuid())
               .thenApply(hmsReg -> Objects.requireNonNull(LsppHelper.getVmomiEndpoint(hmsReg, "com.vmware.vim.hms"),
                                                           "No hms vmomi endpoint"));
         }

         return vmomiEp.<HttpProcessStage>thenApply(ep -> {
            KeyStore store;
            try {
               // Builds the trust store from the endpoint's certificates; checked exceptions are
               // rethrown unchecked so that the lambda can propagate them.
               store = CertificateUtils.createTrustStore(ep.getCertificates());
            } catch (Exception e) {
               throw Exceptions.getRuntimeException(e);
            }

            URI url;
            try {
               url = Config.getAppBaseUrl(ep.url.getScheme(),
                                          ep.url.getHost(),
                                          Config.get().getAppUrl().getPort(),
                                          "/dr/remotelogin/oauth2/refresh");
            } catch (URISyntaxException e) {
               throw new RuntimeException(e.getMessage(), e);
            }

            // Per the arguments below, first() supplies the thumbprint verifier and second() the
            // trust store.
            SslTrust.TrustData trustData = SslTrust.get(store);
            TokenProvider.RefreshData refreshData = new RefreshDataImpl(url,
                                                                        trustData.first(),
                                                                        trustData.second(),
                                                                        _expireDate,
                                                                        _refreshToken);

            return () -> remoteLogin(ps, samlToken, refreshData);
         })
         .toStream();
      }

      Stream<HttpProcessStage> remoteLogin(PairSetup<?> ps,
                                           SamlToken samlToken,
                                           TokenProvider.RefreshData loginData) {
         // The request id goes with the login so that the topology can match it to the pending
         // remote-login entry; the redirect is sent only after the login promise completes.
         return _topology.loginPair(_requestId, ps, samlToken, loginData)
            .toStream()
            .flatMap(unused -> {
               try {
                  _response.sendRedirect(_redirectUrl);
               } catch (IOException e) {
                  LOGGER.warn("Failed to send redirect.", e);
                  return Promises.reject(e);
               }
               return Streams.empty();
            });
      }

      /**
       * Takes the first pair setup whose pair server guid equals the requested one. It is returned
       * only when the recorded cause for it is NotAuthenticated, that is, when the pair just needs
       * a login. Any other cause gives null, which getPairSetup turns into a rejection.
       */
      private PairSetup<?> pick(ExtensionServersView.ServerByPairSetupException sbpsExc) {
         PairSetup<?> pairSetup = sbpsExc.getPairSetups().stream()
            .filter(ps -> _serverGuid.equals(ps.pairServerGuid()))
            .findFirst()
            .orElse(null);

         Throwable throwable = sbpsExc.getCause(pairSetup);
         if (throwable instanceof NotAuthenticated) {
            return pairSetup;
         }

         return null;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(RemoteLoginEndpointServlet.class);


   /**
    * Returns null rather than failing in each of these cases: no session exists (getSession(false)
    * never creates one), SessionWrapper throws IllegalStateException, or the topology is absent or
    * not authenticated. doPost maps null to 401.
    */
   public static Topology getTopology(HttpServletRequest request) {
      Validate.notNull(request, "request");

      final HttpSession session = request.getSession(false);
      if (session == null) {
         return null;
      }

      final Topology topology;
      try {
         topology = SessionWrapper.getTopology(session);
      } catch (IllegalStateException exc) {
         return null;
      }

      if (topology != null && topology.isAuthenticated()) {
         return topology;
      }

      return null;
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException {

      final Topology topology = getTopology(request);
      if (topology == null) {
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }

      final String requestId = request.getParameter(RemoteLoginConstants.REQ_ID_NAME);
      if (requestId == null) {
         LOGGER.warn("No {} parameter in request", RemoteLoginConstants.REQ_ID_NAME);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      // The request id must have been registered on this topology beforehand; it yields the pair
      // server guid and the URL to return to.
      final Topology.RemoteLoginServerData loginData = topology.getRemoteLoginServer(requestId);
      if (loginData == null) {
         LOGGER.warn("No server guid found for request id {}", requestId);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      final String serverGuid = loginData.getPairServerGuid();
      final String redirectUrl = loginData.getRedirectUrl();

      // samlToken is base64 encoded XML
      String base64Token = request.getParameter(RemoteLoginConstants.SAML_TOKEN_NAME);
      if (base64Token == null) {
         LOGGER.warn("No saml token found for request id {}", requestId);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      // A malformed base64 value makes decode throw IllegalArgumentException, which is not caught
      // here. The bytes become text in the platform default charset.
      final String samlTokenAsXml = new String(Base64.getDecoder().decode(base64Token));

      // refreshToken is a JWT; its expiration claim is checked below
      final String refreshToken = request.getParameter(RemoteLoginConstants.REFRESH_TOKEN_ID_NAME);
      if (refreshToken == null) {
         LOGGER.warn("No refresh token found for request id {}", requestId);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      final Date expireDate;
      try {
         // Any failure to parse the JWT or read its exp claim is answered with 400.
         expireDate = JwtUtils.getExpClaim(refreshToken);
      } catch (Exception exc) {
         LOGGER.warn("Unable to extract expire date for request id {}", requestId, exc);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      // Adds a one-minute margin to the current time: a token whose exp is 30 seconds away is
      // rejected, while one 2 minutes away is accepted.
      final Date now = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1));
      if (expireDate.before(now)) {
         LOGGER.warn("Expired or about to expire refresh token: {}", expireDate);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      BaseAsyncController controller = new RemoteLoginController(request,
                                                                 response,
                                                                 topology,
                                                                 requestId,
                                                                 serverGuid,
                                                                 redirectUrl,
                                                                 samlTokenAsXml,
                                                                 refreshToken,
                                                                 expireDate);
      // From here the response is produced asynchronously by the controller pipeline, bounded by
      // the configured response timeout.
      controller.start(Config.get().getResponseTimeout());
   }

}
