// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client.endpoint;

import com.vmware.identity.websso.client.AuthnData;
import com.vmware.identity.websso.client.LogonProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MessageStore;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SubjectData;
import com.vmware.identity.websso.client.ValidationResult;
import com.vmware.identity.websso.client.WebssoClientException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Consumes the SAML 2 responses that the identity provider posts (HTTP-POST binding). A response
 * must answer a request of the message store, once. The assertion is handed on as it came: its
 * signature is for the processor to check.
 */
public class SsoResponseListener {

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
    * Tells the processor authenticationSuccess with the AuthnData of the response's assertion,
    * authenticationError for an unknown request or a failed status, or internalError for a
    * message that cannot be read.
    */
   public void consumeResponse(String spAlias, HttpServletRequest request, HttpServletResponse response) {
      Message msg;
      try {
         String samlResponse = request.getParameter("SAMLResponse");
         if (samlResponse == null || _metadata.getSPConfiguration(spAlias) == null) {
            throw new WebssoClientException("No SAML response for " + spAlias, null);
         }
         Element root = Saml.parse(samlResponse, false);
         String relayState = request.getParameter("RelayState");
         String[] status = Saml.status(root);
         Element assertion = Saml.child(root, Saml.SAML, "Assertion");
         if (!"Response".equals(root.getLocalName()) || _store.remove(root.getAttribute("InResponseTo")) == null) {
            msg = new Message(root.getAttribute("ID"), relayState, null, null,
                  new ValidationResult(HttpServletResponse.SC_BAD_REQUEST, Saml.REQUESTER, null));
         } else if (!Saml.SUCCESS.equals(status[0]) || assertion == null) {
            msg = new Message(root.getAttribute("ID"), relayState, null, null,
                  new ValidationResult(HttpServletResponse.SC_OK, status[0], status[1]));
         } else {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document token = dbf.newDocumentBuilder().newDocument();
            token.appendChild(token.importNode(assertion, true));
            Element authn = Saml.child(assertion, Saml.SAML, "AuthnStatement");
            String subject = Saml.child(assertion, Saml.SAML, "NameID").getTextContent().trim();
            msg = new Message(root.getAttribute("ID"), relayState,
                  authn == null ? null : authn.getAttribute("SessionIndex"),
                  new AuthnData(token, new SubjectData(subject)), null);
         }
      } catch (Exception e) {
         _processor.internalError(e, request, response);
         return;
      }
      if (msg.getValidationResult() == null) {
         _processor.authenticationSuccess(msg, request, response);
      } else {
         _processor.authenticationError(msg, request, response);
      }
   }
}
