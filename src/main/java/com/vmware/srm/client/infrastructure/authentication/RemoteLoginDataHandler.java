/*
 * Turns a browser's remote-login request into a redirect URL on the paired remote UI, for an SRM
 * pair, an HMS pair, or both. For each guid given, findPair accepts only a pair setup whose remote
 * server lookup failed with NotAuthenticated. RemoteLoginHelper.process then runs two steps in
 * parallel. One asks the local server's session manager for a peer auth request that answers to
 * this UI's response-token URL. The other finds the remote vmomi endpoint through the lookup
 * service and checks the remote UI's health. The combined HelperResult is recorded in the topology
 * and becomes the remote login-request URL with a requestid query parameter.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.data.RemoteLoginData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.health.HealthData;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.init.workflow.Status;
import com.vmware.srm.client.infrastructure.oauth2.OAuth2VapiUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.GetTopology;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.infrastructure.http.io.HttpResponseController;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.hms.HmsPairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.srm.SrmPairSetupImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;
import com.vmware.vim.binding.dr.SessionManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Objects;

import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Handles RemoteLoginData remote login request.
 *
 */

@DrInputType(RemoteLoginData.class)
public class RemoteLoginDataHandler implements FreeRequestHandler {

   /**
    * Immutable carrier from process to handle: the pair setup used, the auth request string the
    * local server returned, and the remote UI login-request URI to redirect to.
    */
   private static class HelperResult {
      final PairSetupImpl<?> pairSetup;
      final String authRequest;
      final URI remoteUiUri;

      HelperResult(PairSetupImpl<?> pairSetup, String authRequest, URI remoteUiUri) {
         this.pairSetup = pairSetup;
         this.authRequest = authRequest;
         this.remoteUiUri = remoteUiUri;
      }
   }

   /**
    * Template for the shared remote-login flow. Subclasses supply only getVmomiEndpoint and
    * createAuthRequest, bound to a server type and its pair setup type.
    */
   abstract static class RemoteLoginHelper<S extends ExtensionServer<?>, T extends PairSetupImpl<S>> {
      /**
       * The result completes only when both the auth request and the remote redirect URI succeed,
       * since thenCombine needs both values; a failure in either rejects it.
       */
      final Promise<HelperResult> process(T pairSetup, String uiHostNameFromBrowser) {
         URI responseUrl;
         try {
            // Built from the https scheme, the host name the browser used, the configured app port
            // and "/dr" + RESPONSE_TOKEN_PATH, so the response endpoint names the host the user
            // actually reached.
            responseUrl = Config.getAppBaseUrl("https", uiHostNameFromBrowser, Config.get().getAppUrl().getPort(), "/dr" + RESPONSE_TOKEN_PATH);
         } catch (URISyntaxException e) {
            LOGGER.warn("Failed to create redirect uri", e);
            // The URISyntaxException becomes a rejected promise rather than a thrown exception, so
            // callers see it through the same promise chain as other failures.
            return Promises.reject(e);
         }
         Promise<String> authRequest = createAuthRequest(pairSetup.server(),
               pairSetup.pairServerVmomiRef(),
               responseUrl);
         // The remote side's URL comes from its lookup service URL and thumbprint, which the pair
         // setup stores. The endpoint found there supplies both the certificates to trust and the
         // host to redirect to.
         Promise<URI> remoteUiRedirect = getVmomiEndpoint(pairSetup.pairLsppUrl(), pairSetup.pairLsppThumbprint(),
               pairSetup.pairServerGuid())
               .thenCompose(ep -> {
                  KeyStore trustStore;
                  try {
                     trustStore = CertificateUtils.createTrustStore(ep.getCertificates());
                  } catch (Exception exc) {
                     LOGGER.warn("Failed to create trust store for {}", ep, exc);
                     return Promises.reject(exc);
                  }
                  // The second element of what SslTrust.get returns replaces the trust store built
                  // from the endpoint certificates, and the health check uses it.
                  trustStore = SslTrust.get(trustStore).second();
                  return checkUiHealth(ep.url, trustStore)
                        .thenApply(health -> {
                           // A non-OK health status throws inside thenApply, rejecting the promise
                           // with the health message, so no redirect to an unhealthy remote UI is
                           // produced.
                           if (health.getStatus() != Status.OK.get()) {
                              LOGGER.warn("Remote UI health for server at {} is not OK: {}", ep.url, health.getMsg());
                              throw new RuntimeException(health.getMsg());
                           }
                           try {
                              // Takes the scheme and host from the remote endpoint but the port
                              // from the local configuration.
                              return Config.getAppBaseUrl(ep.url.getScheme(), ep.url.getHost(), Config.get().getAppUrl().getPort(),
                                                          "/dr" + REMOTE_LOGIN_REQUEST_PATH);
                           } catch (URISyntaxException e) {
                              // Wrapped as unchecked because the thenApply lambda cannot throw the
                              // checked URISyntaxException.
                              throw new RuntimeException(e.getMessage(), e);
                           }
                        });
               });
         return authRequest.thenCombine(remoteUiRedirect, (authReq, redirectUri) ->
               new HelperResult(pairSetup, authReq, redirectUri));
      }

      /**
       * Sends a GET to /dr/health on the remote host at port 443. Error statuses and unreadable
       * bodies become rejections, and a readable body is deserialized as HealthData.
       */
      private Promise<HealthData> checkUiHealth(URI remoteServerUrl, KeyStore trustStore) {
         URI remoteUiUri;
         try {
            // Only the host of the endpoint URL is kept; its scheme, port and path are dropped.
            remoteUiUri = Config.createAppUrl(remoteServerUrl.getHost(), 443);
         } catch (URISyntaxException e) {
            return Promises.reject(e);
         }
         return HttpResponseController.doGet(
               remoteUiUri.resolve("/dr/health"),
               trustStore,
               null)
               .thenCompose(response -> {
                  final HttpStatus status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());
                  // Only 4xx and 5xx statuses are rejected here. 1xx and 3xx responses go on to
                  // body parsing.
                  if (status.series() == HttpStatus.Series.CLIENT_ERROR ||
                        status.series() == HttpStatus.Series.SERVER_ERROR) {
                     LOGGER.warn("Http error getting remote UI health for server at {}:{}", remoteServerUrl, response.getStatusLine());
                     return Promises.reject(new RuntimeException("Unable to get remote UI server health: " + response.getStatusLine()));
                  }
                  byte[] content;
                  try {
                     content = EntityUtils.toByteArray(response.getEntity());
                  } catch (Exception e) {
                     return Promises.reject(e);
                  }
                  // A null byte array is rejected explicitly instead of being handed to the
                  // deserializer.
                  if (content == null) {
                     return Promises.reject(new RuntimeException("No content in response."));
                  }

                  try {
                     return Promises.resolve(SerializationUtil.fromByteArray(content, HealthData.class));
                  } catch (IOException e) {
                     return Promises.reject(e);
                  }
               });
      }

      /**
       * Must resolve to the remote server's vmomi endpoint, found by guid through the lookup
       * service at lsppUrl pinned by thumbprint.
       */
      abstract Promise<LsppServiceEndpoint> getVmomiEndpoint(URI lsppUrl,
                                                             String thumbprint,
                                                             String pairServerGuid);

      /**
       * Must resolve to the auth request string produced by the local server for remoteSiteRef,
       * answering to localEndpoint.
       */
      abstract Promise<String> createAuthRequest(S server,
                                                 ManagedObjectReference remoteSiteRef,
                                                 URI localEndpoint);
   }

   /**
    * SRM variant. It looks up the remote SRM registration by guid and takes its
    * "com.vmware.dr.vcDr" endpoint; requireNonNull turns a missing endpoint into a failure naming
    * the guid.
    */
   private static class SrmHelper extends RemoteLoginHelper<SrmServer, SrmPairSetupImpl> {
      @Override
      Promise<LsppServiceEndpoint> getVmomiEndpoint(URI lsppUrl, String thumbprint, String pairServerGuid) {
         return OAuth2VapiUtils.getSrmByGuid(lsppUrl, thumbprint, pairServerGuid)
               .thenApply(srmReg -> LsppHelper.getVmomiEndpoint(srmReg, "com.vmware.dr.vcDr"))
               .thenApply(ep -> Objects.requireNonNull(ep, "No vmomi endpoint for srm " + pairServerGuid));
      }

      /**
       * Fetches the service content to get the session manager reference, makes a stub for it and
       * asks it for a peer auth request. The FuturePromise passed as callback carries the returned
       * code.
       */
      @Override
      Promise<String> createAuthRequest(SrmServer server, ManagedObjectReference remoteSiteRef,
                                        URI localEndpoint) {
         return server.service().getContent()
               .thenCompose(content -> {
                  SessionManager sm = (SessionManager) server.service().createStub(content.getSessionManager());
                  SessionManager.PeerAuthRequestSpec spec = new SessionManager.PeerAuthRequestSpec();
                  spec.setAuthResponseEndpoint(localEndpoint.toString());
                  FuturePromise<String> result = new FuturePromise<>();
                  sm.createPeerAuthRequest(remoteSiteRef, spec, result);
                  return result.onSuccess(code -> LOGGER.info("Received code {} from {}", code, server.service()));
               });
      }
   }

   /**
    * HMS variant of the same flow, using the "com.vmware.vim.hms" endpoint type and the hms
    * SessionManager binding.
    */
   private static class HmsHelper extends RemoteLoginHelper<HmsServer, HmsPairSetupImpl> {
      @Override
      Promise<LsppServiceEndpoint> getVmomiEndpoint(URI lsppUrl, String thumbprint, String pairServerGuid) {
         return OAuth2VapiUtils.getHmsByGuid(lsppUrl, thumbprint, pairServerGuid)
               .thenApply(hmsReg -> LsppHelper.getVmomiEndpoint(hmsReg, "com.vmware.vim.hms"))
               .thenApply(ep -> Objects.requireNonNull(ep, "No vmomi endpoint for hms " + pairServerGuid));
      }

      @Override
      Promise<String> createAuthRequest(HmsServer server, ManagedObjectReference remoteSiteRef,
                                        URI localEndpoint) {
         return server.service().getContent()
            .thenCompose(content -> {
               com.vmware.vim.binding.hms.SessionManager sm = (com.vmware.vim.binding.hms.SessionManager) server.service().createStub(content.getSessionManager());
               com.vmware.vim.binding.hms.SessionManager.PeerAuthRequestSpec spec = new com.vmware.vim.binding.hms.SessionManager.PeerAuthRequestSpec();
               spec.setAuthResponseEndpoint(localEndpoint.toString());
               FuturePromise<String> result = new FuturePromise<>();
               sm.createPeerAuthRequest(remoteSiteRef, spec, result);
               return result.onSuccess(code -> LOGGER.info("Received code {} from {}", code, server.service()));
            });
      }
   }

   private final static Logger LOGGER = LoggerFactory.getLogger(RemoteLoginDataHandler.class);
   /**
    * Appended after "/dr" on the remote host to form the redirect target.
    */
   private static final String REMOTE_LOGIN_REQUEST_PATH = "/remotelogin/oauth2/request";
   /**
    * Appended after "/dr" on the local host to form the auth response endpoint sent to the local
    * server.
    */
   private static final String RESPONSE_TOKEN_PATH = "/remotelogin/responsetoken";

   /**
    * The helpers keep no per-request state, so one instance of each serves every request.
    */
   private final SrmHelper _srmHelper = new SrmHelper();
   private final HmsHelper _hmsHelper = new HmsHelper();

   /**
    * The context must be both a view of type ExtensionServersView and a GetTopology, because both
    * casts below are unchecked.
    */
   @Override
   public Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {
      final RemoteLoginData loginData = (RemoteLoginData) input;
      final ExtensionServersView view = (ExtensionServersView) context.view();

      final String uiHostFromBrowser = loginData.getUiHostnameInBrowser();
      Promise<HelperResult> srmRequest = null;
      Promise<HelperResult> hmsRequest = null;
      // A request is started only for each local guid that is present.
      if (loginData.getSrmGuid() != null) {
         srmRequest = createSrmAuthRequest(view, loginData.getSrmGuid(), loginData.getRemoteSrmGuid(), uiHostFromBrowser);
      }
      if (loginData.getHmsGuid() != null) {
         hmsRequest = createHmsAuthRequest(view, loginData.getHmsGuid(), loginData.getRemoteHmsGuid(), uiHostFromBrowser);
      }
      final Promise<HelperResult> result;
      // When both exist, Promises.anyOf chooses the result. When neither exists, requireNonNull
      // throws NullPointerException synchronously instead of returning a rejected promise.
      if (srmRequest != null && hmsRequest != null) {
         result = Promises.anyOf(srmRequest, hmsRequest);
      } else if (srmRequest != null) {
         result = srmRequest;
      } else {
         result = Objects.requireNonNull(hmsRequest);
      }
      return result.thenApply((helperResult) -> {
         Topology topology = ((GetTopology) context).get();
         // Records the auth request with the remote server guid and the UI's current location.
         topology.setRemoteLoginServer(helperResult.authRequest, new Topology.RemoteLoginServerData(
               helperResult.pairSetup.pairServerGuid(),
               loginData.getUiCurrentLocation()));

         String requestId;
         try {
            // Form-encodes the auth request; "a b+c" becomes "a+b%2Bc". build(true) marks the
            // query as already encoded, so the redirect ends in "?requestid=a+b%2Bc" with no
            // double encoding.
            requestId = URLEncoder.encode(helperResult.authRequest, StandardCharsets.UTF_8.toString());
         } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException(e.getMessage(), e);
         }
         String redirect = UriComponentsBuilder.fromUri(helperResult.remoteUiUri)
               .queryParam("requestid", requestId).build(true).toUriString();
         return new StringDrData(redirect);
      });
   }

   /**
    * Chains pair lookup into the SRM helper; any findPair rejection skips process entirely.
    */
   private Promise<HelperResult> createSrmAuthRequest(ExtensionServersView view,
                                                      String srmGuid,
                                                      String pairSrmGuid,
                                                      String uiHostNameFromBrowser) {
      final Promise<SrmPairSetupImpl> psPromise = findPair(view, srmGuid, pairSrmGuid);
      return psPromise.thenCompose(pairSetup -> _srmHelper.process(pairSetup, uiHostNameFromBrowser));
   }

   private Promise<HelperResult> createHmsAuthRequest(ExtensionServersView view,
                                                      String hmsGuid,
                                                      String pairHmsGuid,
                                                      String uiHostNameFromBrowser) {
      final Promise<HmsPairSetupImpl> psPromise = findPair(view, hmsGuid, pairHmsGuid);
      return psPromise.thenCompose(pairSetup -> _hmsHelper.process(pairSetup, uiHostNameFromBrowser));
   }

   /**
    * A successful lookup of the remote guid means a working session already exists, so the pair is
    * rejected as not eligible. Only a ServerByPairSetupException whose matching pair failed with
    * NotAuthenticated yields a pair setup.
    */
   private <T extends PairSetupImpl<?>> Promise<T> findPair(ExtensionServersView view,
                                                            final String serverGuid,
                                                            String pairServerGuid) {
      return view.getServerBy(pairServerGuid).materialize()
            .thenCompose(pr -> {
               if (pr.isSuccessful()) {
                  LOGGER.warn("Already authenticated in remote server {}", pairServerGuid);
                  return Promises.reject(new RuntimeException(L10N.localize("noEligiblePairSetup", pairServerGuid)));
               }
            if (pr.getError() instanceof ExtensionServersView.ServerByPairSetupException) {
                  final ExtensionServersView.ServerByPairSetupException sbpsExc = (ExtensionServersView.ServerByPairSetupException) pr.getError();
                  // The match needs both the local server guid and the remote guid, so a pair of
                  // another local server to the same remote is ignored.
                  final PairSetupImpl<?> pairSetup = (PairSetupImpl<?>) sbpsExc.getPairSetups().stream()
                     .filter(ps -> ps.server().guid().equals(serverGuid) && ps.pairServerGuid().equals(pairServerGuid))
                     .findFirst()
                     .orElse(null);
                  if (pairSetup == null) {
                     return Promises.reject(new RuntimeException(L10N.localize("noEligiblePairSetup", pairServerGuid)));
                  }
                  final Exception cause = sbpsExc.getCause(pairSetup);
                  if (!(cause instanceof NotAuthenticated)) {
                     return Promises.reject(new RuntimeException(L10N.localize("noEligiblePairSetup", pairServerGuid), cause));
                  }
                  // Unchecked cast to the caller's expected pair setup type; a mismatch surfaces
                  // only where the value is used as that type.
                  return Promises.resolve((T)pairSetup);
               }
               // Any other lookup error is passed on unchanged.
               return Promises.reject(pr.getError());
            });
   }
}
