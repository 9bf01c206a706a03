// Stand-in for the SDK interface of the same name.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;

/**
 * A client of an SSO server's security token service.
 */
public interface SecurityTokenService {

   /**
    * Gets a token for the solution user whose certificate and key the client was made with.
    *
    * @throws com.vmware.vim.sso.client.exception.AuthenticationFailedException when the STS
    *         does not know the certificate
    */
   SamlToken acquireTokenByCertificate(long lifetimeSeconds) throws SsoException;

   /**
    * Gets a token for a user of the SSO domain.
    *
    * @throws com.vmware.vim.sso.client.exception.AuthenticationFailedException when the name or
    *         the password is wrong
    */
   SamlToken acquireToken(String user, String password, long lifetimeSeconds) throws SsoException;

   /**
    * Asks the STS whether it issued the token and whether it is still valid.
    */
   boolean validateToken(SamlToken token) throws SsoException;
}
