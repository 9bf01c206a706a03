/*
 * Checks the WebSSO registration by building a signed logon request URL with the SSO client
 * library, then sending an HTTP GET to it, trusting the certificates of the registered WebSSO
 * endpoint. ProcessorImpl is handed to the request sender only to record errors reported through
 * its callbacks. doCheck reads that error after the URL is built and rejects if one was set. The
 * returned promise resolves to true on HTTP 200 and fails on any other status or setup error.
 */
package com.vmware.srm.client.infrastructure.health;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.identity.websso.client.LogonProcessorEx;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MessageStoreImpl;
import com.vmware.identity.websso.client.SsoRequestSettings;
import com.vmware.identity.websso.client.endpoint.SsoRequestSender;
import com.vmware.srm.client.infrastructure.http.io.HttpResponseController;
import com.vmware.srm.client.infrastructure.websso.LsppUtils;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks availability of and access to WebSSO endpoint
 */
class WebSSORegChecker {
   /**
    * This is a stub implementation, it can be only used as an argument for
    * SsoRequestSender::getRequestUrl()
    */
   private static final class ProcessorImpl implements LogonProcessorEx {
      @Override
      public void authenticationError(Message msg, HttpServletRequest request, HttpServletResponse response) {
         // Both authenticationError overloads record the same error, whichever signature the
         // library calls.
         _exc = new RuntimeException("WebSSO client authentication error");
      }

      /**
       * Success needs no handling; only the error fields matter to doCheck.
       */
      @Override
      public void authenticationSuccess(Message msg, HttpServletRequest request, HttpServletResponse response) {
      }

      @Override
      public void internalError(Exception exc, HttpServletRequest request, HttpServletResponse response) {
         // Keeps the library's exception as the cause so the rejection shows the underlying
         // failure.
         _exc = new RuntimeException("WebSSO client internal  error", exc);
      }

      @Override
      public void authenticationError(Message msg, Locale locale, String tenant, HttpServletRequest request,
         HttpServletResponse response) {
         _exc = new RuntimeException("WebSSO client authentication error");
      }

      @Override
      public void authenticationSuccess(Message msg, Locale locale, String tenant, HttpServletRequest request,
         HttpServletResponse response) {
      }

      @Override
      public void internalError(Exception exc, Locale locale, String tenant, HttpServletRequest request,
         HttpServletResponse response) {
         _exc = new RuntimeException("WebSSO client internal  error", exc);
      }

      /**
       * Returns null unless an error callback fired; a later callback overwrites an earlier error.
       */
      Exception getError() {
         return _exc;
      }

      private Exception _exc;
   }

   Promise<Boolean> doCheck(SsoContext ssoContext) {
      // Starting from a resolved promise makes the whole check run inside thenCompose, so its
      // rejections and throws surface through the returned promise.
      return Promises.resolve(ssoContext)
         .thenCompose(context -> {
            // A new processor per check keeps an error from one run out of the next.
            ProcessorImpl processor = new ProcessorImpl();
            SsoRequestSender sender;
            try {
               sender = createSender(ssoContext, processor);
            } catch (NoSuchAlgorithmException exc) {
               return Promises.reject(exc);
            }
            String request = sender.getRequestUrl(createRequestSettings(context));
            // Read only after getRequestUrl, since any callback that records an error fires during
            // that call.
            Exception processorExc = processor.getError();
            if (processorExc != null) {
               return Promises.reject(processorExc);
            }
            URI requestUrl;
            try {
               requestUrl = new URI(request);
            } catch (URISyntaxException exc) {
               return Promises.reject(exc);
            }
            // The endpoint supplies the certificates for the trust store; without it the check
            // stops with IllegalArgumentException.
            LsppServiceEndpoint se = LsppUtils.getEndpoint(context.getSsoRegistration(),
                LsppUtils.WEBSSO);
            if (se == null) {
               throw new IllegalArgumentException("No WebSSO endpoint in " + context.getSsoRegistration());
            }
            KeyStore store;
            try {
               // Trust is built from the endpoint's own certificates, and any failure in building
               // it rejects the check.
               store = CertificateUtils.createTrustStore(se.getCertificates());
            } catch (Exception exc) {
               return Promises.reject(exc);
            }
            SslTrust.TrustData td = SslTrust.get(store);
            return HttpResponseController.doGet(requestUrl, td.second(), td.first()).thenApply(response -> {
               int code = response.getStatusLine().getStatusCode();
               // Any code but 200 fails the check, e.g. a 302 gives "WebSSO response code 302".
               if (code != HttpServletResponse.SC_OK) {
                  throw new RuntimeException("WebSSO response code " + code);
               }
               return true;
            });
         });
   }

   /**
    * Sets up the sender with the capturing processor, a new message store and the context's
    * metadata, which getRequestUrl uses to build the request.
    */
   private SsoRequestSender createSender(SsoContext context, LogonProcessorEx processor)
         throws NoSuchAlgorithmException {
      SsoRequestSender requestSender = new SsoRequestSender();
      requestSender.setLogonProcessor(processor);
      requestSender.setMessageStore(new MessageStoreImpl());
      requestSender.setMetadataSettings(context.getMetadataSettings());
      return requestSender;
   }

   private SsoRequestSettings createRequestSettings(SsoContext context) {
      // The request names the service provider alias and the identity provider alias from the
      // context.
      SsoRequestSettings result = new SsoRequestSettings(
        context.getSpConfig().getAlias(), context.getIDPConfig().getAlias());

      // Asks for a renewable, delegable, signed request, so the URL is built with signing.
      result.setIsRenewable(true);
      result.setIsDelegable(true);
      result.setIsSigned(true);

      return result;
   }
}
