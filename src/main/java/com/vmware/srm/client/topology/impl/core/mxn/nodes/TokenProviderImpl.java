package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.sso.DrSecurityTokenService;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

/**
 * Hands out the token that the token manager holds for its STS; it acquires none itself, so it
 * rejects with AuthenticationTokenNotAvailable until one is acquired and after it expires.
 */
public class TokenProviderImpl implements TokenProvider {

   private volatile DrSecurityTokenService _sts;

   @Override
   public Promise<SamlToken> getToken() {
      DrSecurityTokenService sts = _sts;
      SamlToken token = sts == null ? null : SsoFacade.getTokenManager().getToken(sts);
      return token != null
            ? Promises.resolve(token)
            : Promises.reject(new AuthenticationTokenNotAvailable("No token from " + sts));
   }

   @Override
   public <T> Promise<T> createLoginStub(T stub) {
      return getToken().thenApply(token -> Client.withToken(stub, token.toXml()));
   }

   /**
    * Switches to the STS, disposing the previous one.
    */
   public void setSts(DrSecurityTokenService sts) {
      DrSecurityTokenService previous = _sts;
      _sts = sts;
      if (previous != null && previous != sts) {
         previous.dispose();
      }
   }

   protected DrSecurityTokenService getSts() {
      return _sts;
   }

   public void dispose() {
      setSts(null);
   }
}
