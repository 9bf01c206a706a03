/*
 * Handles the GET that carries the SSO server's logout response and ends the matching local
 * session. doGet starts an asynchronous controller. Its pipeline fetches the configured WebSSO
 * strategy, builds a logout workflow from that strategy's SSO context, and completes it against
 * the request and response. When the workflow reports success, LogoutImpl removes the session
 * registered under the returned session index and destroys it. WebSsoAuthenticationStrategy uses
 * the same LogoutImpl to start a logout.
 */
package com.vmware.srm.client.infrastructure.authentication.websso;

import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationUtils;
import com.vmware.srm.client.infrastructure.authentication.SessionWrapper;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.infrastructure.websso.LogoutWorkflow;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebSsoLogoutServlet extends HttpServlet {
   /**
    * Logout workflow bound to the /dr/ path. It is used both to start logout and to complete it.
    */
   static final class LogoutImpl extends LogoutWorkflow {
      LogoutImpl(SsoContext context) {
         super(context, "/dr/");
      }

      @Override
      protected void onSuccess(String sessionIndex) {
         // Takes the session out of the index-to-session registry. A null result means no session
         // is registered for that index, so there is nothing to destroy.
         HttpSession session = SessionWrapper.removeSession(sessionIndex);
         if (session != null) {
            AuthenticationUtils.destroySession(session);
         }
      }
   }

   private static class WebSsoLogoutController extends BaseAsyncController {

      private final Configurator _configurator;

      WebSsoLogoutController(HttpServletRequest request, HttpServletResponse response,
                             Configurator configurator) {
         super(request, response);
         _configurator = configurator;
      }

      @Override
      protected HttpProcessStage createPipeline() {
         return () -> {
            // The strategy promise is cast to WebSsoAuthenticationStrategy, so any other strategy
            // type fails the pipeline.
            return _configurator
                    .getWebSsoStrategy()
                    .thenApply(WebSsoAuthenticationStrategy.class::cast)
                    .thenApply(strategy -> {
                       WebSsoLogoutServlet.LogoutImpl logout = new WebSsoLogoutServlet.LogoutImpl(strategy.getSsoContext());
                       logout.complete(_request, _response);
                       // The cast null gives the mapping step a Void result type.
                       return (Void) null;
                    })
                    .toStream()
                    .flatMap(any -> Streams.empty());
         };
      }
   }

   /**
    * Process SAML logout response from the WebSSO server. Invalidate the matching session if
    * successful.
    */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

      // The configurator comes from the request, and the controller runs with the configured
      // response timeout.
      Configurator configurator = InitFilter.getConfigurator(request);

      WebSsoLogoutController controller = new WebSsoLogoutController(request, response, configurator);
      controller.start(Config.get().getResponseTimeout());
   }
}
