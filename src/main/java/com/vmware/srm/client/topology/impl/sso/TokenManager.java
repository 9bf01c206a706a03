package com.vmware.srm.client.topology.impl.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.SsoException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one token per STS, acquired by the STS's solution user certificate, until it is released
 * or nearly expires.
 */
public class TokenManager {

   /**
    * A request for a token of an STS while another one is pending. This manager makes such a
    * request wait for the pending one instead.
    */
   public static class TokenRequestExists extends SsoException {
      private static final long serialVersionUID = 1L;

      public TokenRequestExists(String message) {
         super(message);
      }
   }

   private static final long LIFETIME_SECONDS = 60 * 60;
   private static final long RENEW_BEFORE_MS = 5 * 60 * 1000;

   private final Map<DrSecurityTokenService, SamlToken> _tokens = new ConcurrentHashMap<>();

   /**
    * Acquires a token from the STS, unless a request for it that was pending meanwhile got one.
    */
   public SamlToken acquireTokenByCertificate(DrSecurityTokenService sts) throws SsoException {
      synchronized (sts) {
         SamlToken token = getToken(sts);
         if (token == null) {
            token = sts.acquireTokenByCertificate(LIFETIME_SECONDS);
            _tokens.put(sts, token);
         }
         return token;
      }
   }

   public void releaseToken(DrSecurityTokenService sts) {
      _tokens.remove(sts);
   }

   /**
    * The token held for the STS, or null when there is none or it expires soon.
    */
   public SamlToken getToken(DrSecurityTokenService sts) {
      SamlToken token = _tokens.get(sts);
      return token == null
            || token.getExpirationTime().getTime() - System.currentTimeMillis() < RENEW_BEFORE_MS
            ? null : token;
   }
}
