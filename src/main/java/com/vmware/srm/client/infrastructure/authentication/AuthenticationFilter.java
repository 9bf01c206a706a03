/*
 * Lets a request through to the rest of the filter chain only when it has an authenticated
 * session. If the session is missing or has no authenticated Topology, the session is invalidated
 * and a 401 is sent. A non-GET request that fails the CSRF nonce check is stopped by CsrfGuard
 * with a 403. Any other request continues down the chain inside SessionInfo.withSessionInfo, which
 * carries the session's username and alias.
 */
package com.vmware.srm.client.infrastructure.authentication;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationFilter
      implements Filter
{
   public AuthenticationFilter()
   {
   }

   @Override
   public void init(FilterConfig filterConfig)
   {
   }

   @Override
   public void destroy()
   {
   }

   @Override
   public void doFilter(
         ServletRequest request, ServletResponse response,
         FilterChain chain
         ) throws IOException, ServletException
   {
      // The casts assume the container passes HTTP requests; any other request type would throw
      // ClassCastException here.
      HttpServletRequest httpRequest = (HttpServletRequest)request;
      HttpServletResponse httpResponse = (HttpServletResponse)response;

      processRequest(httpRequest, httpResponse, chain);
   }

   private void processRequest(
         HttpServletRequest request, HttpServletResponse response,
         FilterChain chain
         ) throws IOException, ServletException
   {
      // If the user has executed login workflow, session with associated
      // Topology should exist. If it does not, reject request.
      if(!AuthenticationUtils.isAuthenticated(request))
      {
         // Clearing a session that exists but holds no authenticated Topology matters because
         // setupSession rejects a request that already has a session; without this, a later login
         // could not start.
         AuthenticationUtils.invalidateSession(request);
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }

      // This runs after the authentication check, so CsrfGuard only sees requests that have a
      // session. On false it has already written the 403, so returning is enough.
      if (!CsrfGuard.enforce(request, response)) { return; }

      Callable<Void> task = () -> {
         chain.doFilter(request, response);
         return null;
      };

      // The session exists here because isAuthenticated found one with an authenticated Topology.
      HttpSession session = request.getSession(false);
      String username = SessionWrapper.getUsername(session);
      String sessionIdAlias = SessionWrapper.getSessionIdAlias(session);

      try
      {
         // withSessionInfo wraps the task, and call() runs the rest of the chain at this point.
         SessionInfo.withSessionInfo(task, username, sessionIdAlias).call();
      }
      catch (IOException | ServletException exc)
      {
         // IOException and ServletException from the chain are rethrown unchanged, since doFilter
         // declares both.
         throw exc;
      }
      catch (Exception e)
      {
         // Any other checked exception is wrapped so that it fits the doFilter signature.
         throw new ServletException(e);
      }
   }
}
