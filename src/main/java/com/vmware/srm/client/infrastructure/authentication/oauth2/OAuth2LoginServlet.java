/*
 * Handles the OAuth2 authorization-code callback by checking three things in order: an "error"
 * parameter is logged and answered with 500, then a missing "code" fails validation, then an
 * already-authenticated request is redirected to /dr/. Otherwise a LoginExchangeController is
 * started with the code and the request's Configurator, under the configured response timeout. The
 * controller's two hooks supply the strategy's application redirect URL and finish the login by
 * setting up the session with the SAML token.
 */
package com.vmware.srm.client.infrastructure.authentication.oauth2;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationUtils;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2LoginServlet extends HttpServlet {
   private static class LoginExchangeController extends BaseExchangeController {
      protected LoginExchangeController(HttpServletRequest request, HttpServletResponse response,
                                        String authCode, Configurator configurator) {
         super(request, response, authCode, configurator);
      }

      @Override
      protected URI getRedirectUrl(OAuth2AuthenticationStrategy strategy) {
         return strategy.getAppRedirectUrl();
      }

      @Override
      protected Promise<Void> completeLoginRequestProcessing(OAuth2AuthenticationStrategy strategy,
                                                             String redirectPath,
                                                             SamlToken samlToken,
                                                             String refreshToken) {
         // Only the SSO context, strategy, SAML token, redirect path and the request/response pair
         // are passed; both other arguments are null, so the refresh token received here is not
         // handed to the session.
         return AuthenticationUtils.setupSession(strategy.getSsoContext(), strategy, null,
                                                 samlToken, null, redirectPath,
                                                 _request, _response);
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2LoginServlet.class);


   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      final String errorCode = request.getParameter("error");
      if (errorCode != null) {
         LOGGER.error("OAuth2 response contains error: '{}'", errorCode);
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      final String code = request.getParameter("code");
      // Commons Lang Validate throws IllegalArgumentException here, so a callback without a code
      // fails even when the caller is already authenticated.
      Validate.notNull(code, "code");

      if (AuthenticationUtils.isAuthenticated(request)) {
         response.sendRedirect("/dr/");
         return;
      }

      Configurator configurator = InitFilter.getConfigurator(request);
      BaseAsyncController controller = new LoginExchangeController(request, response, code, configurator);
      controller.start(Config.get().getResponseTimeout());
   }
}
