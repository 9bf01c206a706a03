/*
 * Supplies SAML tokens for a solution user that authenticates with a certificate and private key.
 * setSso builds a security token service from the registration, checks it by acquiring one token,
 * then installs it on the provider. The provider's getToken falls back to acquiring a token by
 * certificate when none is available, retrying if the service changed meanwhile or a request is
 * already pending. dispose passes to the provider.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.TokenProviderImpl;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.sso.DrSecurityTokenService;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.sso.TokenManager;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.SsoException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SolutionUserTokenManager {

   private final X509Certificate cert;
   private final PrivateKey privateKey;

   private final TokenProviderImpl _provider;

   private static final class ProviderImpl extends TokenProviderImpl {

      @Override
      public Promise<SamlToken> getToken() {
         // materialize turns a failure into a result value, so success and error are both handled
         // in one callback.
         return super.getToken().materialize().thenCompose(pr -> {
            if (pr.isSuccessful()) {
               return Promises.resolve(pr.getResult());
            } else {
               var cause = pr.getError();
               // Only the missing-token error starts an acquisition; any other error is rejected
               // unchanged.
               if (cause instanceof TokenProvider.AuthenticationTokenNotAvailable) {
                  // Captured before the asynchronous acquisition so a later setSso that swaps the
                  // service can be detected afterwards.
                  var current = getSts();
                  return Promises.from(() -> SsoFacade.getTokenManager().acquireTokenByCertificate(current)).materialize()
                        .thenCompose(prToken -> {
                           if (prToken.isSuccessful()) {
                              // The STS was replaced while acquiring; drop the stale token and retry.
                              if (current != getSts()) {
                                 SsoFacade.getTokenManager().releaseToken(current);
                                 return getToken();
                              } else {
                                 return Promises.resolve(prToken.getResult());
                              }
                           } else {
                              var innerCause = prToken.getError();
                              // Another acquisition is already in flight, so getToken is
                              // re-entered instead of failing.
                              if (innerCause instanceof TokenManager.TokenRequestExists) {
                                 return getToken();
                              }
                              // The rejection keeps the original missing-token error as its
                              // reason, with the acquisition failure attached as suppressed.
                              cause.addSuppressed(innerCause);
                              return Promises.<SamlToken>reject(cause);
                           }
                        });
               } else {
                  return Promises.reject(cause);
               }
            }
         });
      }

   }

   public SolutionUserTokenManager(X509Certificate cert, PrivateKey privateKey) {
      this.cert = cert;
      this.privateKey = privateKey;
      this._provider = new ProviderImpl();
   }

   public TokenProvider getTokenProvider() {
      return _provider;
   }

   public void setSso(LsppService ssoReg)
         throws SsoException, GeneralSecurityException, IOException {
      var sts = createSts(ssoReg);
      // Runs only after createSts returned, so a failed check leaves the previously set service in
      // place.
      this._provider.setSts(sts);
   }

   public void dispose() {
      _provider.dispose();
   }

   private DrSecurityTokenService createSts(LsppService ssoReg)
         throws GeneralSecurityException, IOException, SsoException {
      var sts = SsoFacade.createSts(ssoReg, cert, privateKey);
      // If the test acquisition throws, the new service is disposed before the exception
      // propagates, so it is not left open.
      try {
         SsoFacade.getTokenManager().acquireTokenByCertificate(sts);
         return sts;
      } catch (SsoException | RuntimeException exc) {
         sts.dispose();
         throw exc;
      }
   }

}
