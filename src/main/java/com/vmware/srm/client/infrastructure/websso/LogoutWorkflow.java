/*
 * Runs SAML single logout for a servlet application. start sends a logout request that names the
 * user and session index, and complete feeds whatever reaches the logout endpoint to an
 * SloListener. Both endpoints share a static message store and the context's metadata settings.
 * Replies come back through LogoutResponseProcessor, which handles both a logout response and a
 * logout request arriving through the same listener. In each successful case the subclass's
 * onSuccess gets the session index to end.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.LogoutProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MessageStore;
import com.vmware.identity.websso.client.MessageStoreImpl;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.identity.websso.client.SloRequestSettings;
import com.vmware.identity.websso.client.ValidationResult;
import com.vmware.identity.websso.client.endpoint.SloListener;
import com.vmware.identity.websso.client.endpoint.SloRequestSender;
import com.vmware.srm.client.infrastructure.utils.L10N;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogoutWorkflow extends WebSsoWorkflow {
   private static final Logger LOGGER = LoggerFactory.getLogger(LogoutWorkflow.class);
   private static final MessageStore MSG_STORE = new MessageStoreImpl();
   private final SsoContext _context;
   private final String _defaultOnSuccessPath;
   private final SPConfiguration _spConfig;
   private final IDPConfiguration _idpConfig;
   private final SloRequestSender _requestSender;
   private final SloListener _responseListener;

   protected LogoutWorkflow(SsoContext context, String defaultOnSuccessPath) {
      _context = context;
      _defaultOnSuccessPath = defaultOnSuccessPath;
      _spConfig = _context.getSpConfig();
      _idpConfig = _context.getIDPConfig();

      _requestSender = new SloRequestSender();
      _requestSender.setMetadataSettings(_context.getMetadataSettings());
      _requestSender.setMessageStore(MSG_STORE);
      _requestSender.setLogoutProcessor(new LogoutRequestProcessor());

      _responseListener = new SloListener();
      _responseListener.setMetadataSettings(_context.getMetadataSettings());
      _responseListener.setMessageStore(MSG_STORE);
      _responseListener.setLogoutProcessor(new LogoutResponseProcessor());
   }

   /**
    * Receives the session index to end. In logoutSuccess it runs before the redirect, and an
    * exception it throws produces an error response instead of the redirect.
    */
   protected abstract void onSuccess(String sessionIndex);

   /**
    * Both checks throw IllegalStateException before anything is sent, so a caller that has no
    * recorded login session gets an exception rather than sending an incomplete request.
    */
   public void start(
         HttpServletRequest request,
         HttpServletResponse response,
         String username,
         String sessionIndex) throws IOException {
      if (sessionIndex == null) {
         throw new IllegalStateException("No session index found.");
      }
      if (username == null) {
         throw new IllegalStateException("No username found.");
      }
      // Sends the name identifier in the persistent format, the first of the two formats
      // SPConfigFactory declares for this service.
      SloRequestSettings sloSettings = new SloRequestSettings(
            _spConfig.getAlias(),
            _idpConfig.getAlias(),
            true,
            username,
            "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
            sessionIndex,
            null);
      _requestSender.sendRequest(sloSettings, response);
   }

   public void complete(HttpServletRequest request, HttpServletResponse response) {
      // The result is not returned; it arrives through the callbacks of LogoutResponseProcessor.
      _responseListener.slo(_spConfig.getAlias(),  request, response);
   }

   /**
    * On the sending side only internalError does work; a failure to send is logged and passed to
    * handleError with the exception itself.
    */
   private class LogoutRequestProcessor implements LogoutProcessor {

      @Override
      public void internalError(Exception exc, HttpServletRequest req, HttpServletResponse resp) {
         LOGGER.error("Failed to send SLO request: ", exc);
         handleError(resp, exc);
      }

      @Override
      public void logoutError(Message msg, HttpServletRequest req, HttpServletResponse resp) {
         // Will not arrive here
      }

      @Override
      public void logoutRequest(
            Message msg,
            HttpServletRequest req,
            HttpServletResponse resp,
            String tenant) {
         // Will not arrive here
      }

      @Override
      public void logoutSuccess(Message msg, HttpServletRequest req, HttpServletResponse resp) {
         // Not used
      }
   };

   private class LogoutResponseProcessor implements LogoutProcessor {

      @Override
      public void internalError(Exception exc, HttpServletRequest req, HttpServletResponse resp) {
         LOGGER.error("Failed to process SLO response: ", exc);
         handleError(resp, exc);
      }

      @Override
      public void logoutError(Message msg, HttpServletRequest req, HttpServletResponse resp) {
         // Covers the same three cases as authenticationError in the login flow: no validation
         // result, a 200 response code with status and substatus, or any other code shown with
         // both; the reply is always a 400.
         ValidationResult validation = msg.getValidationResult();
         String errorMsg;
         if (validation == null) {
            errorMsg = L10N.localize("websso.unknownError");
         } else if (validation.getResponseCode() == HttpServletResponse.SC_OK) {
            errorMsg = L10N.localize("websso.messageServerError",
                  validation.getStatus(),
                  validation.getSubstatus());
         } else {
            errorMsg = L10N.localize("websso.messageDetail",
                  validation.getResponseCode(),
                  validation.getStatus(),
                  validation.getSubstatus());
         }
         handleError(resp, HttpServletResponse.SC_BAD_REQUEST, errorMsg);
      }

      @Override
      public void logoutRequest(
            Message msg,
            HttpServletRequest req,
            HttpServletResponse resp,
            String tenant) {
         // A message without a session index can't be tied to a session, so it is logged with the
         // tenant and dropped; nothing is written to the response on this path.
         if (msg == null || StringUtils.isEmpty(msg.getSessionIndex())) {
            LOGGER.error("No message or sessionIndex for tenant: {}", tenant);
            return;
         }
         onSuccess(msg.getSessionIndex());
      }

      @Override
      public void logoutSuccess(Message msg, HttpServletRequest req, HttpServletResponse resp) {
         // The redirect comes after onSuccess, so the local session has ended before the browser
         // reaches the default path. The target is always the path fixed at construction, because
         // logout carries no relay state. An exception from either step goes to handleError
         // instead.
         String sessionIndex = msg.getSessionIndex();
         try {
            onSuccess(sessionIndex);
            resp.sendRedirect(_defaultOnSuccessPath);
         } catch (Exception e) {
            handleError(resp, e);
         }
      }
   };
}
