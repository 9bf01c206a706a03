/*
 * Supplies SAML tokens for a service account and falls back from the normal token provider to the
 * account's stored credentials. The constructor points the provider at the STS taken from the SSO
 * registration and sets up a credentials manager from the account path, registration and endpoint.
 * If the provider reports that no authentication token is available, ProviderImpl fetches the
 * credentials, gets a token with them from the shared token manager and returns it. Any other
 * failure passes through unchanged.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.Credentials;
import com.vmware.srm.client.infrastructure.authentication.SACredentialsManager;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.TokenProviderImpl;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.sso.TokenManager;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

public class ServiceAccountTokenManager {
   private final SACredentialsManager _credentialsManager;
   /**
    * Created during field initialization, before the constructor sets its STS; its getToken reads
    * _credentialsManager, so it is usable only once construction has finished.
    */
   private final TokenProviderImpl _provider = new ProviderImpl();

   public ServiceAccountTokenManager(Path saPath, LsppService ssoReg, LsppServiceEndpoint vapiEp)
         throws GeneralSecurityException, IOException {
      _provider.setSts(SsoFacade.createSts(ssoReg));
      _credentialsManager = new SACredentialsManager(saPath, ssoReg, vapiEp);
   }

   public TokenProvider getTokenProvider() {
      return _provider;
   }

   public void dispose() {
      _provider.dispose();
   }

   private final class ProviderImpl extends TokenProviderImpl {
      @Override
      public Promise<SamlToken> getToken() {
         // materialize turns success or failure into a value, so the error type can be inspected
         // instead of failing the chain.
         return super.getToken()
               .materialize()
               .thenCompose(pr -> {
                  if (pr.isSuccessful()) {
                     return Promises.resolve(pr.getResult());
                  } else {
                     Exception exc = pr.getError();
                     if (exc instanceof TokenProvider.AuthenticationTokenNotAvailable) {
                        return _credentialsManager.getCredentials()
                              .thenCompose(this::acquireToken)
                              .materialize()
                              .thenCompose(nestedPr -> {
                                 if (nestedPr.isSuccessful()) {
                                    return Promises.<SamlToken>resolve(nestedPr.getResult());
                                 } else {
                                    Exception nestedExc = nestedPr.getError();
                                    // If a token request is already in progress, the lookup starts
                                    // over from super.getToken, and it starts over each time this
                                    // result comes back.
                                    if (nestedExc instanceof TokenManager.TokenRequestExists) {
                                       return getToken();
                                    } else {
                                       // For any other failure, the original
                                       // AuthenticationTokenNotAvailable stays the reported error,
                                       // and the credential or acquisition failure is attached to
                                       // it as suppressed.
                                       exc.addSuppressed(nestedExc);
                                       return Promises.reject(exc);
                                    }
                                 }
                              });
                     } else {
                        return Promises.reject(exc);
                     }
                  }
               });
      }

      /**
       * Uses the STS set in the constructor and wraps the token manager call in a promise, so its
       * failures reach the materialize step above.
       */
      private Promise<SamlToken> acquireToken(Credentials credentials) {
         return Promises.from(() -> SsoFacade.getTokenManager()
               .acquireToken(getSts(), credentials.user, credentials.pass));
      }
   }
}
