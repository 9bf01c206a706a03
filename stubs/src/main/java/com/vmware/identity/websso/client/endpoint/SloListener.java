// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client.endpoint;

import com.vmware.identity.websso.client.LogoutProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MessageStore;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.ValidationResult;
import com.vmware.identity.websso.client.WebssoClientException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Consumes what the identity provider sends to the service provider's logout URL (HTTP-Redirect
 * binding): the response to a logout request of the message store, or a logout request of its
 * own.
 */
public class SloListener {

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
    * Tells the processor logoutSuccess (with the session index of the request answered),
    * logoutError for an unknown request or a failed status, logoutRequest for a request of the
    * identity provider, or internalError for a message that cannot be read.
    */
   public void slo(String spAlias, HttpServletRequest request, HttpServletResponse response) {
      Message msg;
      boolean isRequest = request.getParameter("SAMLRequest") != null;
      try {
         String message = isRequest ? request.getParameter("SAMLRequest") : request.getParameter("SAMLResponse");
         if (message == null || _metadata.getSPConfiguration(spAlias) == null) {
            throw new WebssoClientException("No SAML logout message for " + spAlias, null);
         }
         Element root = Saml.parse(message, true);
         String relayState = request.getParameter("RelayState");
         Message sent = isRequest ? null : _store.remove(root.getAttribute("InResponseTo"));
         String[] status = Saml.status(root);
         if (isRequest) {
            Element index = Saml.child(root, Saml.SAMLP, "SessionIndex");
            msg = new Message(root.getAttribute("ID"), relayState,
                  index == null ? null : index.getTextContent().trim(), null, null);
         } else if (!"LogoutResponse".equals(root.getLocalName()) || sent == null) {
            msg = new Message(root.getAttribute("ID"), relayState, null, null,
                  new ValidationResult(HttpServletResponse.SC_BAD_REQUEST, Saml.REQUESTER, null));
         } else if (!Saml.SUCCESS.equals(status[0])) {
            msg = new Message(root.getAttribute("ID"), relayState, sent.getSessionIndex(), null,
                  new ValidationResult(HttpServletResponse.SC_OK, status[0], status[1]));
         } else {
            msg = new Message(root.getAttribute("ID"), relayState, sent.getSessionIndex(), null, null);
         }
      } catch (Exception e) {
         _processor.internalError(e, request, response);
         return;
      }
      if (isRequest) {
         _processor.logoutRequest(msg, request, response, null);
      } else if (msg.getValidationResult() == null) {
         _processor.logoutSuccess(msg, request, response);
      } else {
         _processor.logoutError(msg, request, response);
      }
   }
}
