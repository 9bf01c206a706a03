package com.vmware.srm.client.topology.impl.vmomi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;
import java.util.Date;

/**
 * Hands out a SAML token and logs server stubs in with it.
 */
public interface TokenProvider {

   /**
    * There is no token to hand out now.
    */
   class AuthenticationTokenNotAvailable extends Exception {
      private static final long serialVersionUID = 1L;

      public AuthenticationTokenNotAvailable(String message) {
         super(message);
      }
   }

   /**
    * Where and with what a token of a paired site is refreshed: the URL trusted by the verifier
    * and the trust store, and the signed refresh token with its expiry.
    */
   interface RefreshData {
      URI getUrl();

      ThumbprintVerifier getVerifier();

      KeyStore getTrustStore();

      Date getGetExpiresAt();

      String getRefreshToken();
   }

   Promise<SamlToken> getToken();

   /**
    * A copy of the stub whose calls carry the token, so that the server logs them in by it.
    */
   <T> Promise<T> createLoginStub(T stub);

   /**
    * A vAPI security context that authenticates calls with the token.
    */
   default Promise<ExecutionContext.SecurityContext> createSecurityContext() {
      return getToken().thenApply(token -> new ExecutionContext.SecurityContext(token.toXml()));
   }
}
