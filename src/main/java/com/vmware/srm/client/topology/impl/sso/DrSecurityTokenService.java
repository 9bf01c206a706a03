/*
 * Wraps an STS client, passing each SSO call straight through, and tags it with its URL for
 * messages. dispose() drops the token that the shared TokenManager holds for this instance.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.exception.SsoException;

/**
 * A client of an SSO registration's STS; disposing it releases its token.
 */
public class DrSecurityTokenService implements SecurityTokenService {

   private final SecurityTokenService _sts;
   private final String _url;

   /**
    * Package-private: instances are made within the sso package, as SsoFacade makes them.
    */
   DrSecurityTokenService(SecurityTokenService sts, String url) {
      _sts = sts;
      _url = url;
   }

   @Override
   public SamlToken acquireTokenByCertificate(long lifetimeSeconds) throws SsoException {
      return _sts.acquireTokenByCertificate(lifetimeSeconds);
   }

   @Override
   public SamlToken acquireToken(String user, String password, long lifetimeSeconds) throws SsoException {
      return _sts.acquireToken(user, password, lifetimeSeconds);
   }

   @Override
   public boolean validateToken(SamlToken token) throws SsoException {
      return _sts.validateToken(token);
   }

   /**
    * With no equals or hashCode override, the token map keys on this object's identity, so only
    * this instance's token is removed.
    */
   public void dispose() {
      SsoFacade.getTokenManager().releaseToken(this);
   }

   @Override
   public String toString() {
      return "STS " + _url;
   }
}
