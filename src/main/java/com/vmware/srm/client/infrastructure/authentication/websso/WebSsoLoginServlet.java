/*
 * Receives the POSTed SSO sign-on response and turns it into an authenticated session through an
 * asynchronous controller pipeline. doPost sends already-authenticated requests back to /dr/.
 * Otherwise the pipeline fetches the configured WebSSO strategy and completes the login workflow
 * against the current request. Only if the workflow reports success does it add a stage that sets
 * up the session from the token, username and session index. The login stage publishes into a
 * stream that is completed in a finally block, so a failed workflow produces no session stage.
 */
package com.vmware.srm.client.infrastructure.authentication.websso;

import com.vmware.dr.ui.tools.reactive.impl.CachingStream;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationUtils;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.infrastructure.websso.LoginWorkflow;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSsoLoginServlet extends HttpServlet {
   /**
    * Login workflow bound to the /dr/ path. Its onSuccess does nothing, so used directly it can
    * only start a login. The response controller subclasses it to act on success. The superclass
    * constructor can throw NoSuchAlgorithmException.
    */
   static class LoginImpl extends LoginWorkflow {
      LoginImpl(SsoContext context) throws NoSuchAlgorithmException {
         super(context, "/dr/");
      }

      @Override
      protected void onSuccess(SamlToken samlToken, String username, String sessionIndex,
            String redirectPath, SsoContext context, HttpServletRequest request,
            HttpServletResponse response) {
      }
   }

   /**
    * Runs the login-response pipeline for one request and response pair. The configurator supplies
    * the strategy, and through it the SSO context.
    */
   private static class WebSsoLoginResponseController extends BaseAsyncController {

      private final Configurator _configurator;

      WebSsoLoginResponseController(HttpServletRequest request, HttpServletResponse response,
              Configurator configurator) {
         super(request, response);
         _configurator = configurator;
      }

      @Override
      protected HttpProcessStage createPipeline() {
         // The strategy promise is cast to WebSsoAuthenticationStrategy, so a configurator
         // returning another strategy type fails the pipeline with a ClassCastException.
         return () -> {
            return _configurator
                    .getWebSsoStrategy()
                    .thenApply(WebSsoAuthenticationStrategy.class::cast)
                    .thenApply(this::getLoginResponseStage)
                    .toStream();
         };
      }

      private HttpProcessStage getLoginResponseStage(WebSsoAuthenticationStrategy strategy) {
         return () -> {
            // Collects the next stages of this stage. It receives the session stage only if
            // onSuccess runs.
            StreamImpl<HttpProcessStage> result = new CachingStream<>();
            LoginImpl login;
            try {
               // Anonymous subclass whose onSuccess hands the token and user data to the session
               // stage. This way session setup runs only after the workflow accepts the response.
               login = new LoginImpl(strategy.getSsoContext()) {
                  @Override
                  protected void onSuccess(SamlToken samlResponse, String username,
                          String sessionIndex, String redirectPath,
                          SsoContext context, HttpServletRequest req, HttpServletResponse resp) {
                     result.publishNext(
                             getSetupSessionStage(strategy, samlResponse, username, sessionIndex, redirectPath));
                     result.publishComplete();
                  }
               };
            } catch (NoSuchAlgorithmException e) {
               // Wrapped as unchecked because the stage lambda cannot throw a checked exception.
               throw new RuntimeException("Failed to create 'LoginImpl' instance", e);
            }
            try {
               login.complete(_request, _response);
            } finally {
               // The finally block completes the stream even when complete throws or never calls
               // onSuccess, so the pipeline does not wait for a stage that never arrives.
               result.publishComplete();
            }
            return result;
         };
      }

      /**
       * Builds the final stage that creates the local session from the values the login workflow
       * accepted.
       */
      private HttpProcessStage getSetupSessionStage(WebSsoAuthenticationStrategy strategy,
              SamlToken samlToken,
              String username, String sessionIndex, String redirectPath) {
         return () ->
                 AuthenticationUtils
                         .setupSession(strategy.getSsoContext(), strategy, username, samlToken,
                                 sessionIndex, redirectPath, _request, _response)
                         .toStream()
                         .flatMap(ignored -> Streams.empty());
      }
   }

   /**
    * Process SAML token from WebSSO
    */
   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // An authenticated request is redirected without the posted response being processed.
      if (AuthenticationUtils.isAuthenticated(request)) {
         response.sendRedirect("/dr/");
         return;
      }

      // The configurator is taken from the request, where InitFilter is expected to have placed
      // it.
      Configurator configurator = InitFilter.getConfigurator(request);

      WebSsoLoginResponseController controller = new WebSsoLoginResponseController(request, response, configurator);
      // Runs the pipeline with the configured response timeout.
      controller.start(Config.get().getResponseTimeout());
   }
}
