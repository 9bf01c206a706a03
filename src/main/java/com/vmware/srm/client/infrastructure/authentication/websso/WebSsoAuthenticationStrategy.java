/*
 * Starts single sign-on login and logout by handing the request to login and logout workflows
 * built from one shared SSO context. startLogin refuses a request that is already authenticated
 * with a 400 error and a rejected promise. Otherwise it builds and starts a login workflow, and
 * turns any exception from either step into a rejected promise. startLogout needs an existing HTTP
 * session. It reads the username and session index, destroys the session, then starts the logout
 * workflow with those values.
 */
package com.vmware.srm.client.infrastructure.authentication.websso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationUtils;
import com.vmware.srm.client.infrastructure.authentication.SessionWrapper;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.infrastructure.websso.SsoContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * WebSSO authentication strategy - redirects to the WebSSO sign-in page with a SAML request.
 */
public class WebSsoAuthenticationStrategy implements AuthenticationStrategy {

   private final SsoContext _webSsoContext;

   public WebSsoAuthenticationStrategy(SsoContext ssoContext) {
      _webSsoContext = ssoContext;
   }

   /**
    * Redirect to Sign On Page
    */
   @Override
   public Promise<Void> startLogin(HttpServletRequest request, HttpServletResponse response,
         String redirectPath) throws IOException {
      // A second login on an authenticated request is refused. The error is written to the
      // response and also returned as the rejection reason.
      if (AuthenticationUtils.isAuthenticated(request)) {
         String msg = L10N.localize("sessionAlreadyAuthenticated");
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
         return Promises.reject(new RuntimeException(msg));
      }

      // Construction and start are wrapped separately, but either failure ends the same way, as a
      // rejected promise carrying the original exception.
      WebSsoLoginServlet.LoginImpl login;
      try {
         login = new WebSsoLoginServlet.LoginImpl(_webSsoContext);
      } catch (Exception e) {
         return Promises.reject(e);
      }
      try {
         login.start(request, response, redirectPath);
      } catch (Exception e) {
         return Promises.reject(e);
      }
      // Resolves with no value once start returns without throwing.
      return Promises.resolve(null);
   }

   /**
    * logout of SRM - redirect to sign-out page of WebSSO
    */
   @Override
   public Promise<Void> startLogout(HttpServletRequest request, HttpServletResponse response)
         throws IOException {

      // Passing false means no new session is created. A request without a session gets a 401 and
      // a rejected promise.
      HttpSession session = request.getSession(false);
      if (session == null) {
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return Promises.reject(new RuntimeException(L10N.localize("sessionNotAuthenticated")));
      }
      // Username and session index are read before the session is destroyed, because the logout
      // workflow still needs them after destruction.
      String username = SessionWrapper.getUsername(session);
      String sessionIndex = SessionWrapper.getSessionIndex(session);
      AuthenticationUtils.destroySession(session);
      WebSsoLogoutServlet.LogoutImpl logout = new WebSsoLogoutServlet.LogoutImpl(_webSsoContext);
      // Unlike startLogin, exceptions thrown by start here are not turned into a rejected promise.
      // They propagate to the caller.
      logout.start(request, response, username, sessionIndex);
      return Promises.resolve(null);
   }

   /**
    * Package-private accessor. The login and logout controllers use it to build their workflows
    * from the same context.
    */
   SsoContext getSsoContext() {
      return _webSsoContext;
   }
}
