// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client.endpoint;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.LogoutProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MessageStore;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.identity.websso.client.SingleLogoutService;
import com.vmware.identity.websso.client.SloRequestSettings;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

/**
 * Sends SAML 2 logout requests to the identity provider with the HTTP-Redirect binding. The
 * request names, in its extensions, the service provider's logout URL for the response.
 */
public class SloRequestSender {

   private LogoutProcessor _processor;
   private MessageStore _store;
   private MetadataSettings _metadata;

   public void setLogoutProcessor(LogoutProcessor processor) {
      _processor = processor;
   }

   public void setMessageStore(MessageStore store) {
      _store = store;
   }

   public void setMetadataSettings(MetadataSettings metadata) {
      _metadata = metadata;
   }

   /**
    * Redirects the response to the identity provider's logout URL with the request; keeps the
    * request, with its session index, in the message store. A failure is told to the processor's
    * internalError.
    */
   public void sendRequest(SloRequestSettings settings, HttpServletResponse response) throws IOException {
      String url;
      try {
         SPConfiguration sp = _metadata.getSPConfiguration(settings.getSPAlias());
         IDPConfiguration idp = _metadata.getIDPConfiguration(settings.getIDPAlias());
         if (sp == null || idp == null) {
            throw new IllegalArgumentException("Unknown provider alias: " + settings.getSPAlias()
                  + ", " + settings.getIDPAlias());
         }
         String idpSlo = redirectLocation(idp.getSingleLogoutServices());
         String id = "_" + UUID.randomUUID();
         String request = "<samlp:LogoutRequest xmlns:samlp=\"" + Saml.SAMLP + "\" xmlns:saml=\"" + Saml.SAML
               + "\" ID=\"" + id + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now()
               + "\" Destination=\"" + Saml.xml(idpSlo) + "\">"
               + "<saml:Issuer>" + Saml.xml(sp.getEntityID()) + "</saml:Issuer>"
               + "<samlp:Extensions><md:SingleLogoutService xmlns:md=\"" + Saml.METADATA + "\" Binding=\""
               + Saml.REDIRECT + "\" Location=\"" + Saml.xml(redirectLocation(sp.getSingleLogoutServices()))
               + "\"/></samlp:Extensions>"
               + "<saml:NameID Format=\"" + Saml.xml(settings.getNameIDFormat()) + "\">"
               + Saml.xml(settings.getSubject()) + "</saml:NameID>"
               + "<samlp:SessionIndex>" + Saml.xml(settings.getSessionIndex()) + "</samlp:SessionIndex>"
               + "</samlp:LogoutRequest>";
         url = idpSlo + (idpSlo.contains("?") ? "&" : "?")
               + Saml.query("SAMLRequest", request, settings.getRelayState(), sp, settings.isSigned());
         _store.add(new Message(id, settings.getRelayState(), settings.getSessionIndex(), null, null));
      } catch (Exception e) {
         _processor.internalError(e, null, response);
         return;
      }
      response.sendRedirect(url);
   }

   private static String redirectLocation(List<SingleLogoutService> services) {
      return services.stream().filter(s -> Saml.REDIRECT.equals(s.getBinding())).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No HTTP-Redirect logout service"))
            .getLocation();
   }
}
