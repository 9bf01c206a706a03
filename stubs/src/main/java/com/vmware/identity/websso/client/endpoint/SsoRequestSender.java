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

import java.io.IOException;
import java.time.Instant;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

/**
 * Sends SAML 2 sign-in requests to the identity provider with the HTTP-Redirect binding.
 */
public class SsoRequestSender {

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
         return requestUrl(settings);
      } catch (Exception e) {
         _processor.internalError(e, null, null);
         return null;
      }
   }

   /**
    * Redirects the response to the request URL; a failure is told to the processor's
    * internalError.
    */
   public void sendRequest(SsoRequestSettings settings, HttpServletResponse response) throws IOException {
      String url;
      try {
         url = requestUrl(settings);
      } catch (Exception e) {
         _processor.internalError(e, null, response);
         return;
      }
      response.sendRedirect(url);
   }

   private String requestUrl(SsoRequestSettings settings) throws Exception {
      SPConfiguration sp = _metadata.getSPConfiguration(settings.getSPAlias());
      IDPConfiguration idp = _metadata.getIDPConfiguration(settings.getIDPAlias());
      if (sp == null || idp == null) {
         throw new IllegalArgumentException("Unknown provider alias: " + settings.getSPAlias()
               + ", " + settings.getIDPAlias());
      }
      SingleSignOnService sso = idp.getSingleSignOnServices().get(0);
      AssertionConsumerService acs = sp.getAssertionConsumerServices().get(0);
      String id = "_" + UUID.randomUUID();
      String request = "<samlp:AuthnRequest xmlns:samlp=\"" + Saml.SAMLP + "\""
            + " xmlns:saml=\"" + Saml.SAML + "\" ID=\"" + id
            + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now()
            + "\" Destination=\"" + Saml.xml(sso.getLocation())
            + "\" AssertionConsumerServiceURL=\"" + Saml.xml(acs.getUrl())
            + "\" ProtocolBinding=\"" + Saml.xml(acs.getBinding()) + "\">"
            + "<saml:Issuer>" + Saml.xml(sp.getEntityID()) + "</saml:Issuer></samlp:AuthnRequest>";
      String query = Saml.query("SAMLRequest", request, settings.getRelayState(), sp, settings.isSigned());
      _store.add(new Message(id, settings.getRelayState()));
      return sso.getLocation() + (sso.getLocation().contains("?") ? "&" : "?") + query;
   }
}
