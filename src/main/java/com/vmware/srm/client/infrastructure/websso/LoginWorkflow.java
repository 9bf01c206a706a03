/*
 * Runs the SAML web single sign-on login for a servlet application. start sends a signed
 * authentication request to the identity provider through an SsoRequestSender, and complete hands
 * the provider's reply to an SsoResponseListener. The constructor builds both endpoints once from
 * the SsoContext, and each endpoint reports back through its own inner LogonProcessor. The page to
 * return to goes out and comes back in the relay state, so start and complete can run on separate
 * HTTP requests without keeping state here. Subclasses receive the validated token, user name and
 * session index in onSuccess and decide what a finished login means for the application.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.identity.websso.client.AuthnData;
import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.LogonProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MessageStore;
import com.vmware.identity.websso.client.MessageStoreImpl;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.identity.websso.client.SsoRequestSettings;
import com.vmware.identity.websso.client.ValidationResult;
import com.vmware.identity.websso.client.WebssoClientException;
import com.vmware.identity.websso.client.endpoint.SsoRequestSender;
import com.vmware.identity.websso.client.endpoint.SsoResponseListener;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.naming.ConfigurationException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.core.xml.io.MarshallingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SSO login workflow handler.
 */
public abstract class LoginWorkflow extends WebSsoWorkflow {

   private static final Logger LOGGER = LoggerFactory.getLogger(LoginWorkflow.class);
   /**
    * Static, so every LoginWorkflow instance and both of its endpoints share one message store for
    * the requests sent and the responses consumed.
    */
   private static final MessageStore MSG_STORE = new MessageStoreImpl();
   private final SsoContext _context;
   private final String _defaultOnSuccessPath;
   private final SPConfiguration _spConfig;
   private final IDPConfiguration _idpConfig;
   private final SsoRequestSender _requestSender;
   private final SsoResponseListener _responseListener;

   /**
    * Gives the sender and the listener the same message store and metadata settings, but a
    * separate processor each, so a failure is logged as a sending or a receiving failure.
    */
   protected LoginWorkflow(SsoContext context, String defaultOnSuccessPath)
         throws NoSuchAlgorithmException {
      _context = context;
      _defaultOnSuccessPath = defaultOnSuccessPath;
      _spConfig = _context.getSpConfig();
      _idpConfig = _context.getIDPConfig();

      _requestSender = new SsoRequestSender();
      _requestSender.setLogonProcessor(new LoginRequestProcessor());
      _requestSender.setMessageStore(MSG_STORE);
      _requestSender.setMetadataSettings(_context.getMetadataSettings());

      _responseListener = new SsoResponseListener();
      _responseListener.setLogonProcessor(new LoginResponseProcessor());
      _responseListener.setMessageStore(MSG_STORE);
      _responseListener.setMetadataSettings(_context.getMetadataSettings());
   }

   /**
    * request is not used; the request to the identity provider goes out through response, and
    * onSuccessPath is carried only in the relay state, to be read back in
    * LoginResponseProcessor.authenticationSuccess.
    */
   public void start(HttpServletRequest request, HttpServletResponse response,
         String onSuccessPath) throws InvalidKeyException, NoSuchAlgorithmException, IOException,
         ConfigurationException, MarshallingException, WebssoClientException {
      _requestSender.sendRequest(createRequestSettings(onSuccessPath), response);
   }

   /**
    * The outcome is not returned; it arrives through the callbacks of LoginResponseProcessor,
    * which write the error response or pass control to onSuccess.
    */
   public void complete(HttpServletRequest request, HttpServletResponse response) {
      _responseListener.consumeResponse(_spConfig.getAlias(), request, response);
   }

   /**
    * Called only after the token has been rebuilt and checked against the context's signing
    * certificates; nothing writes to the response after it returns, so the implementation must
    * produce the reply itself.
    */
   protected abstract void onSuccess(
         SamlToken token,
         String username,
         String sessionIndex,
         String onSuccessPath,
         SsoContext context,
         HttpServletRequest request,
         HttpServletResponse response);

   /**
    * Asks for a renewable, delegable token and a signed request; the relay state holds the encoded
    * onSuccessPath so the path comes back unchanged with the identity provider's reply.
    */
   private SsoRequestSettings createRequestSettings(String onSuccessPath) {
      SsoRequestSettings result = new SsoRequestSettings(_spConfig.getAlias(), _idpConfig.getAlias());
      result.setIsRenewable(true);
      result.setIsDelegable(true);
      result.setIsSigned(true);
      result.setRelayState(encodeBase64(onSuccessPath)); // encode "successURL" for response
      return result;
   }

   /**
    * Only internalError does work here, because the sending side never gets an authentication
    * result; a failure while building or sending the request becomes a 500 carrying the
    * exception's localized message.
    */
   private class LoginRequestProcessor implements LogonProcessor {

      @Override
      public void internalError(Exception exc, HttpServletRequest request,
            HttpServletResponse response) {
         LOGGER.error("Sending login request failed:", exc);
         handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exc.getLocalizedMessage());
      }

      @Override
      public void authenticationSuccess(Message msg, HttpServletRequest request,
            HttpServletResponse response) {
         // not used
      }

      @Override
      public void authenticationError(Message msg, HttpServletRequest req,
            HttpServletResponse resp) {
         // not used
      }
   };

   private class LoginResponseProcessor implements LogonProcessor {

      @Override
      public void internalError(Exception exc, HttpServletRequest request,
            HttpServletResponse response) {
         LOGGER.error("Failed to process login response:", exc);
         handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exc.getLocalizedMessage());
      }

      @Override
      public void authenticationSuccess(Message msg, HttpServletRequest request,
            HttpServletResponse response) {
         // Relies on a successful message carrying AuthnData as its data; a different type would
         // end in a ClassCastException.
         AuthnData auth = (AuthnData) msg.getMessageData();
         SamlToken token;
         try {
            // The token is rebuilt from its DOM element and checked against the signing
            // certificates, with the context's clock tolerance applied; if it fails, the reply is
            // a 500 and onSuccess is never called.
            token = DefaultTokenFactory.createTokenFromDom(auth.getToken().getDocumentElement(),
                  _context.getSigningCerts(), _context.getClockTolerance());
         } catch (InvalidTokenException e) {
            LOGGER.error("Failed to create saml token.", e);
            handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
            return;
         }
         String sessionIndex = msg.getSessionIndex();
         String username = auth.getSubjectData().getSubject();
         String successPath;
         try {
            // A relay state that can't be decoded costs only the redirect target: the login still
            // succeeds and uses the default path given at construction.
            successPath = decodeBase64(msg.getRelayState());
         } catch (Exception e) {
            LOGGER.warn("Failed retrieve 'successPath' from message.", e);
            successPath = _defaultOnSuccessPath;
         }
         LoginWorkflow.this.onSuccess(
               token,
               username,
               sessionIndex,
               successPath,
               _context,
               request,
               response);
      }

      @Override
      public void authenticationError(Message msg, HttpServletRequest req,
            HttpServletResponse response) {
         // The error text depends on the validation result. No result gives a generic message. A
         // 200 response code shows only status and substatus. Any other code is shown along with
         // them, so 403 selects websso.messageDetail with 403, status and substatus. In every case
         // the reply is a 400.
         ValidationResult validation = msg.getValidationResult();
         String errMsg;
         if (validation == null) {
            errMsg = L10N.localize("websso.unknownError");
         } else if (validation.getResponseCode() == HttpServletResponse.SC_OK) {
            errMsg = L10N.localize("websso.messageServerError",
                  validation.getStatus(),
                  validation.getSubstatus());
         } else {
            errMsg = L10N.localize("websso.messageDetail",
                  validation.getResponseCode(),
                  validation.getStatus(),
                  validation.getSubstatus());
         }
         handleError(response, HttpServletResponse.SC_BAD_REQUEST, errMsg);
      }
   };
}
