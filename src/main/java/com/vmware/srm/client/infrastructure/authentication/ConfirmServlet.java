/*
 * Second step of login. setupSession redirects the browser here, and this servlet applies the
 * configured session timeout and sends the user on to the initial redirect path stored in the
 * session. A request without an authenticated session gets 401, and a session with no stored path
 * gets 400.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ConfirmServlet
      extends HttpServlet
{

   @Override
   protected void doGet(HttpServletRequest request,
                        HttpServletResponse response) throws IOException
   {
      // we expect session has been setup already
      if (!AuthenticationUtils.isAuthenticated(request)) {
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }

      HttpSession session = request.getSession(false /*create*/);
      String redirect = SessionWrapper.getInitialRedirectPath(session);
      if (redirect == null) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      // set regular session timeout only after login is confirmed
      session.setMaxInactiveInterval(Config.get().getSessionTimeout());

      // The redirect path was stored by setupSession from the redirectPath given to the strategy.
      response.sendRedirect(redirect);
   }
}
