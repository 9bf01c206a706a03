/*
 * Builds verifiers that check whether an SRM or HMS server supports remote login and fetch the
 * details of a pending remote login request. `createRequestVerifier` picks the implementation from
 * the registration's service type. It builds a VMOMI client from the registration's endpoint and
 * certificates, using the SSO solution-user token provider. Both verifiers follow one path: the
 * version check and the service content are fetched together. If the version is compatible, a
 * session manager stub is logged in through the token provider. `getAuthRequest` is then called,
 * and its spec is copied into a `RequestSpec`.
 */
package com.vmware.srm.client.infrastructure.oauth2.remotelogin;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.hms.HmsServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.version.VersionUtils;
import com.vmware.vim.binding.dr.SessionManager;
import com.vmware.vim.binding.dr.version.version18;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.lang.annotation.Annotation;
import java.security.KeyStore;
import java.util.Objects;

public class RemoteLoginVerifiers {

   private static class SrmRemoteLoginVerifier implements RemoteLoginRequestVerifier {
      /**
       * Servers whose version is compatible with `version18` are treated as supporting remote
       * login.
       */
      private static final Class<? extends Annotation> MIN_SUPPORTED_VERSION_CLASS = version18.class;
      private static final VmodlVersion MIN_VLSI_VERSION = VersionUtils.getSrmVmodlVersion(MIN_SUPPORTED_VERSION_CLASS);

      private final SrmServiceImpl _service;

      private SrmRemoteLoginVerifier(SrmServiceImpl service) {
         _service = service;
      }

      @Override
      public Promise<RequestSpec> verify(String requestId) {
         // Started before `getContent` so the version check and the content fetch run
         // concurrently; `thenCombineCompose` waits for both.
         Promise<Boolean> isSupportedPromise = isSupported();

         return _service.getContent()
               .thenCombineCompose(isSupportedPromise, (content, supported) -> {
                  if (!supported) {
                     // Rejecting here skips creating the stub and sending the auth request to an
                     // older server.
                     return Promises.reject(new UnsupportedOperationException("Remote login is not supported."));
                  }

                  SessionManager sm = _service.createStub(content.getSessionManager());
                  // Wraps the session manager stub so calls go through a session logged in with
                  // the solution-user token.
                  return _service.getTokenProvider().createLoginStub(sm);
               })
               .thenCompose(sm -> {
                  // `FuturePromise` serves as the VMOMI callback, and `getAuthRequest` completes
                  // it asynchronously.
                  FuturePromise<SessionManager.PeerAuthRequestSpec> result = new FuturePromise<>();
                  sm.getAuthRequest(requestId, result);
                  return result;
               })
            .thenApply(authSpec ->
                  new RequestSpec(
                        authSpec.getAuthResponseEndpoint(),
                        authSpec.getNoPrompt(),
                        authSpec.getUsername()
                  )
               );
      }

      @Override
      public Promise<Boolean> isSupported() {
         // A failed version fetch rejects this promise, so callers cannot tell "unknown" apart
         // from other errors except by the rejection.
         return _service.getVersion()
            .thenApply(serviceVersion -> VersionUtils.isCompatible(serviceVersion, MIN_VLSI_VERSION));
      }
   }

   private static class HmsRemoteLoginVerifier implements RemoteLoginRequestVerifier {
      /**
       * HMS versions use their own `version18` class and are converted with the HMS-specific
       * helper.
       */
      private static final Class<? extends Annotation> MIN_SUPPORTED_VERSION_CLASS = com.vmware.vim.binding.hms.version.version18.class;
      private static final VmodlVersion MIN_VLSI_VERSION = VersionUtils.getHmsVmodlVersion(MIN_SUPPORTED_VERSION_CLASS);

      private final HmsServiceImpl _service;

      private HmsRemoteLoginVerifier(HmsServiceImpl service) {
         _service = service;
      }

      @Override
      public Promise<RequestSpec> verify(String requestId) {
         Promise<Boolean> isSupportedPromise = isSupported();

         return _service.getContent()
               .thenCombineCompose(isSupportedPromise, (content, supported) -> {
                  if (!supported) {
                     return Promises.reject(new UnsupportedOperationException("Remote login is not supported."));
                  }

                  // The cast assumes the stub built from the HMS content is the HMS session
                  // manager type; any other type would fail with `ClassCastException` inside the
                  // chain.
                  com.vmware.vim.binding.hms.SessionManager sm = (com.vmware.vim.binding.hms.SessionManager) _service.createStub(content.getSessionManager());
                  return _service.getTokenProvider().createLoginStub(sm);
               })
               .thenCompose(sm -> {
                  FuturePromise<com.vmware.vim.binding.hms.SessionManager.PeerAuthRequestSpec> result = new FuturePromise<>();
                  sm.getAuthRequest(requestId, result);
                  return result;
               })
               .thenApply(authSpec ->
                  new RequestSpec(
                        authSpec.getAuthResponseEndpoint(),
                        authSpec.getNoPrompt(),
                        authSpec.getUsername()
                  )
               );
      }

      @Override
      public Promise<Boolean> isSupported() {
         return _service.getVersion()
            .thenApply(serviceVersion -> VersionUtils.isCompatible(serviceVersion, MIN_VLSI_VERSION));
      }
   }

   public static RemoteLoginRequestVerifier createRequestVerifier(LsppService lsppReg, SsoContext ssoContext) {
      Objects.requireNonNull(lsppReg, "lsppReg");
      // A null `ssoContext` throws `NullPointerException` without a message, unlike the named
      // check above.
      Objects.requireNonNull(ssoContext);

      switch (lsppReg.getServiceType()) {
         case Srm:
            return createSrmVerifier(lsppReg, ssoContext.getSolutionUserTokenProvider());
         case Hms:
            return createHmsVerifier(lsppReg, ssoContext.getSolutionUserTokenProvider());
         // Any other registration type, such as a vCenter, is refused synchronously rather than
         // through a promise.
         default:
            throw new IllegalArgumentException("Unsupported server type: "
                  + String.valueOf(lsppReg.getServiceType()));
      }
   }

   private static SrmRemoteLoginVerifier createSrmVerifier(LsppService srmReg, TokenProvider tokenProvider) {
      // Throws `NullPointerException` with the given message when the registration has no endpoint
      // of the `com.vmware.dr.vcDr` type.
      LsppServiceEndpoint vmomiEp = Objects.requireNonNull(
            LsppHelper.getVmomiEndpoint(srmReg, "com.vmware.dr.vcDr"),
               "No srm vmomi endpoint");
      KeyStore store;
      try {
         store = CertificateUtils.createTrustStore(vmomiEp.getCertificates());
      } catch (Exception e) {
         // Trust-store failures are rethrown unchecked, so `createRequestVerifier` fails
         // synchronously instead of returning a verifier.
         throw Exceptions.getRuntimeException(e);
      }

      SrmServiceImpl srmService = new SrmServiceImpl(vmomiEp.url, store, tokenProvider,
            srmReg.getAttributes().getOrDefault("supportedVmodlVersions", "/vcdr/vmomi/drserviceversions.xml"));
      return new SrmRemoteLoginVerifier(srmService);
   }

   private static HmsRemoteLoginVerifier createHmsVerifier(LsppService hmsReg, TokenProvider tokenProvider) {
      LsppServiceEndpoint vmomiEp = Objects.requireNonNull(
            LsppHelper.getVmomiEndpoint(hmsReg, "com.vmware.vim.hms"),
            "No hms vmomi endpoint");

      KeyStore sslStore;
      try {
         sslStore = CertificateUtils.createTrustStore(vmomiEp.getCertificates());
      } catch (Exception e) {
         throw Exceptions.getRuntimeException(e);
      }
      // The HMS client takes no supported-versions path, unlike the SRM client above.
      return new HmsRemoteLoginVerifier(new HmsServiceImpl(vmomiEp.url, sslStore, tokenProvider));
   }
}
