/*
 * Builds the SAML service provider configuration from the application's base URL, signing
 * certificate and private key. The entity id is the base URL string itself. Assertions are
 * received with the HTTP-POST binding at ssoPath, and logout is offered at sloPath with both the
 * HTTP-Redirect and SOAP bindings. Signing uses RSA-SHA256, and two name-id formats are listed:
 * persistent and email address.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.identity.websso.client.AssertionConsumerService;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.identity.websso.client.SingleLogoutService;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SPConfigFactory {
   private static final String ALIAS = "DRaaS H5 UI";
   private static final String SIGNATURE_ALG = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

   public SPConfiguration create(
         URI appBaseUrl,
         X509Certificate certificate,
         PrivateKey privateKey,
         String ssoPath,
         String sloPath) throws URISyntaxException {
      String entityId = appBaseUrl.toString();
      String assertionUrl = WebSsoWorkflow.addPath(appBaseUrl, ssoPath).toString();
      AssertionConsumerService acs = new AssertionConsumerService(
            assertionUrl,
            true,
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST",
            0);
      // Both logout services share this one URL and differ only in binding; the first one uses
      // HTTP-Redirect.
      String sloUrl = WebSsoWorkflow.addPath(appBaseUrl, sloPath).toString();
      SingleLogoutService sloHttpPost = new SingleLogoutService(
            sloUrl, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
      SingleLogoutService sloSoap = new SingleLogoutService(
            sloUrl, "urn:oasis:names:tc:SAML:2.0:bindings:SOAP");
      return new SPConfiguration(
            ALIAS,
            entityId,
            true,
            privateKey,
            certificate,
            SIGNATURE_ALG,
            Arrays.asList(
                  "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
                  "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
            Arrays.asList(acs),
            Arrays.asList(sloHttpPost, sloSoap));
   }
}
