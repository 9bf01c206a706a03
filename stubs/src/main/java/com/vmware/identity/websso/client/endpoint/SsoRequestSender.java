// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client.endpoint;

import com.vmware.identity.websso.client.AssertionConsumerService;
import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.LogonProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MessageStore;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.identity.websso.client.SingleSignOnService;
import com.vmware.identity.websso.client.SsoRequestSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Sends SAML 2 sign-in requests to the identity provider with the HTTP-Redirect binding.
 */
public class SsoRequestSender {

   private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

   private LogonProcessor _processor;
   private MessageStore _store;
   private MetadataSettings _metadata;

   public void setLogonProcessor(LogonProcessor processor) {
      _processor = processor;
   }

   public void setMessageStore(MessageStore store) {
      _store = store;
   }

   public void setMetadataSettings(MetadataSettings metadata) {
      _metadata = metadata;
   }

   /**
    * The identity provider's sign-in URL with the request (deflated, Base64) in its query, signed
    * when the settings ask for it. The request is kept in the message store. A failure is told
    * to the processor's internalError and gives null.
    */
   public String getRequestUrl(SsoRequestSettings settings) {
      try {
         SPConfiguration sp = _metadata.getSPConfiguration(settings.getSPAlias());
         IDPConfiguration idp = _metadata.getIDPConfiguration(settings.getIDPAlias());
         if (sp == null || idp == null) {
            throw new IllegalArgumentException("Unknown provider alias: " + settings.getSPAlias()
                  + ", " + settings.getIDPAlias());
         }
         SingleSignOnService sso = idp.getSingleSignOnServices().get(0);
         AssertionConsumerService acs = sp.getAssertionConsumerServices().get(0);
         String id = "_" + UUID.randomUUID();
         String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
               + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id
               + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now()
               + "\" Destination=\"" + xml(sso.getLocation())
               + "\" AssertionConsumerServiceURL=\"" + xml(acs.getUrl())
               + "\" ProtocolBinding=\"" + xml(acs.getBinding()) + "\">"
               + "<saml:Issuer>" + xml(sp.getEntityID()) + "</saml:Issuer></samlp:AuthnRequest>";
         String query = "SAMLRequest=" + url(Base64.getEncoder().encodeToString(deflate(request)));
         if (settings.getRelayState() != null) {
            query += "&RelayState=" + url(settings.getRelayState());
         }
         if (settings.isSigned() && sp.isSignRequests()) {
            if (!RSA_SHA256.equals(sp.getSigningAlgorithm())) {
               throw new GeneralSecurityException("Unsupported algorithm: " + sp.getSigningAlgorithm());
            }
            query += "&SigAlg=" + url(RSA_SHA256);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(sp.getSigningPrivateKey());
            signature.update(query.getBytes(StandardCharsets.UTF_8));
            query += "&Signature=" + url(Base64.getEncoder().encodeToString(signature.sign()));
         }
         _store.add(new Message(id, settings.getRelayState()));
         return sso.getLocation() + (sso.getLocation().contains("?") ? "&" : "?") + query;
      } catch (Exception e) {
         _processor.internalError(e, null, null);
         return null;
      }
   }

   private static byte[] deflate(String text) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
         out.write(text.getBytes(StandardCharsets.UTF_8));
      }
      return bytes.toByteArray();
   }

   private static String url(String value) {
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }

   private static String xml(String value) {
      return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }
}
