/*
 * Handles logout GET requests. A request without an authenticated session gets 401. Otherwise the
 * session alias is logged when one is stored, and the work is handed to the AuthenticationStrategy
 * that setupSession saved in the session. startLogout is expected to write the response; the
 * Promise it returns is not awaited here.
 */
package com.vmware.srm.client.infrastructure.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutServlet
      extends HttpServlet
{
   private static final Logger LOGGER =
      LoggerFactory.getLogger(LogoutServlet.class);

   @Override
   protected void doGet(HttpServletRequest request,
                        HttpServletResponse response)
         throws ServletException, IOException
   {
      // If the user has executed login workflow, session with associated
      // Topology should exist. If it does not, reject request.
      if(!AuthenticationUtils.isAuthenticated(request))
      {
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }

      HttpSession session = request.getSession(false);
      String sessionIdAlias = SessionWrapper.getSessionIdAlias(session);
      if (sessionIdAlias != null)
      {
         LOGGER.info("Processing user logout request for session {}.",
                     sessionIdAlias);
      }

      AuthenticationStrategy strategy = SessionWrapper.getAuthStrategy(session);
      // A session with no stored strategy fails here with IllegalArgumentException from Validate.
      Validate.notNull(strategy, "strategy");

      // Using the strategy chosen at login means logout goes through the same mechanism the user
      // signed in with.
      strategy.startLogout(request, response);
   }
}
