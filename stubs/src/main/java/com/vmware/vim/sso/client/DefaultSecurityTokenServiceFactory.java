// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Makes clients of an STS endpoint.
 */
public final class DefaultSecurityTokenServiceFactory {

   private static final ManagedObjectReference STS = new ManagedObjectReference("SecurityTokenService", "STS");

   /**
    * @param cert the solution user's certificate, or null when the client only validates
    * @param key the private key of the certificate, or null
    */
   public static SecurityTokenService getSecurityTokenService(URI url, KeyStore trustStore,
         ThumbprintVerifier verifier, X509Certificate cert, PrivateKey key, int connectTimeoutMs,
         int socketTimeoutMs) throws GeneralSecurityException {
      StsPort port = Client.create(url, trustStore, verifier, connectTimeoutMs, socketTimeoutMs)
            .createStub(StsPort.class, STS);
      return new SecurityTokenService() {
         @Override
         public SamlToken acquireTokenByCertificate(long lifetimeSeconds) throws SsoException {
            if (cert == null || key == null) {
               throw new SsoException("No certificate to acquire a token with.");
            }
            try {
               long now = System.currentTimeMillis();
               Signature signature = Signature.getInstance("SHA256withRSA");
               signature.initSign(key);
               signature.update(Long.toString(now).getBytes(StandardCharsets.UTF_8));
               String xml = port.issueByCertificate(cert.getEncoded(), now, signature.sign(), lifetimeSeconds);
               return DefaultTokenFactory.read(DefaultTokenFactory.parse(xml));
            } catch (GeneralSecurityException | IOException e) {
               throw new SsoException("Cannot acquire a token from " + url, e);
            }
         }

         @Override
         public SamlToken acquireToken(String user, String password, long lifetimeSeconds) throws SsoException {
            try {
               return DefaultTokenFactory.read(DefaultTokenFactory.parse(
                     port.issueByPassword(user, password, lifetimeSeconds)));
            } catch (IOException e) {
               throw new SsoException("Cannot acquire a token from " + url, e);
            }
         }

         @Override
         public boolean validateToken(SamlToken token) throws SsoException {
            try {
               return port.validate(token.toXml());
            } catch (IOException e) {
               throw new SsoException("Cannot validate the token at " + url, e);
            }
         }
      };
   }

   private DefaultSecurityTokenServiceFactory() {
   }
}
