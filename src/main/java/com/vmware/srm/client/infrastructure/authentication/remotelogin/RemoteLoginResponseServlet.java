/*
 * Handles the OAuth2 authorization-code callback of a remote login and renders the result page.
 * doGet answers 500 when the provider returns an error parameter, requires a code parameter, and
 * starts an exchange controller. The controller's base class drives the code exchange; this
 * subclass supplies the remote-login redirect URL and, at the end, stores the response endpoint,
 * request id, Base64 SAML token and signed refresh token as request attributes for the JSP to
 * render. The inner class is non-static because it needs this servlet's context to dispatch to the
 * JSP.
 */
package com.vmware.srm.client.infrastructure.authentication.remotelogin;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.oauth2.BaseExchangeController;
import com.vmware.srm.client.infrastructure.authentication.oauth2.OAuth2AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.http.HttpUtils;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.sso.external.jwt.JwtUtils;
import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLoginResponseServlet extends HttpServlet {

   private class RemoteLoginExchangeController extends BaseExchangeController {

      protected RemoteLoginExchangeController(HttpServletRequest request,
            HttpServletResponse response, String authCode,
            Configurator configurator) {
         super(request, response, authCode, configurator);
      }

      @Override
      protected URI getRedirectUrl(OAuth2AuthenticationStrategy strategy) {
         return strategy.getRemoteLoginRedirectUrl();
      }

      /**
       * Called by the base exchange controller with the results of the login; the attributes must
       * be set before the include, since the JSP reads them while rendering.
       */
      @Override
      protected Promise<Void> completeRemoteLoginRequestProcessing(OAuth2AuthenticationStrategy strategy, String requestId,
            String authResponseEndpoint, SamlToken samlToken, String refreshToken) {

         _request.setAttribute("h5dr.remotelogin.responseendpoint", authResponseEndpoint);
         _request.setAttribute("h5dr.remotelogin.requestid", requestId);
         _request.setAttribute("h5dr.remotelogin.samltoken", encodeSamlToken(samlToken));
         _request.setAttribute("h5dr.remotelogin.refreshtoken", createRefreshResponseToken(refreshToken));
         _response.setHeader("Content-type", "text/html");
         HttpUtils.setNoCache(_response);

         RequestDispatcher view = getServletContext().getRequestDispatcher(REMOTE_LOGIN_PATH);
         try {
            // include, not forward, keeps control here so a dispatch failure can be turned into a
            // rejected promise.
            view.include(_request, _response);
         } catch (Exception e) {
            LOGGER.warn("Failed to dispatch request to 'remote-login.jsp'", e);
            return Promises.<Void> reject(e);
         }
         return Promises.<Void> resolve(null);
      }

      /**
       * The XML is encoded as UTF-8 bytes and then Base64 text.
       */
      private String encodeSamlToken(SamlToken samlToken) {
         String xmlToken = samlToken.toXml();
         return Base64.getEncoder().encodeToString(xmlToken.getBytes(StandardCharsets.UTF_8));
      }

      /**
       * Wraps the refresh token in a JWT expiring after the configured interval in seconds, the
       * same computation as RemoteLoginRefreshServlet.sendResult; 600 gives now plus 600,000 ms.
       */
      private String createRefreshResponseToken(String refreshToken) {

         long expiresIn = TimeUnit.SECONDS.toMillis(Config.get().getExtRemoteLoginRefreshInt());
         return JwtUtils.createJwtToken(refreshToken, new Date(System.currentTimeMillis() + expiresIn));
      }
   }

   protected void doGet(HttpServletRequest request,
         HttpServletResponse response) throws ServletException, IOException {

      String errorCode = request.getParameter("error");
      if (errorCode != null) {
         LOGGER.error("OAuth2 response contains error: '{}'", errorCode);
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      String code = request.getParameter("code");
      // A missing code throws IllegalArgumentException here instead of starting the exchange.
      Validate.notNull(code, "code");

      Configurator configurator = InitFilter.getConfigurator(request);
      BaseAsyncController controller =
         new RemoteLoginExchangeController(request, response, code, configurator);
      controller.start(Config.get().getResponseTimeout());
   }

   private static final Logger LOGGER =
      LoggerFactory.getLogger(RemoteLoginResponseServlet.class);

   private static final String REMOTE_LOGIN_PATH = "/app/remote-login.jsp";
}
