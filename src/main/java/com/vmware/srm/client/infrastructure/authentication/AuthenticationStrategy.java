/*
 * Defines a login mechanism that is chosen by LoginServlet and stored in the session by
 * setupSession. startLogin receives the path the user should land on after logging in. startLogout
 * is invoked later by LogoutServlet, and startRemoteLogin is optional. Results arrive as Promises,
 * so implementations may finish asynchronously.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthenticationStrategy
{
   Promise<Void> startLogin(HttpServletRequest request,
                            HttpServletResponse response,
                            String redirectPath) throws ServletException,
                                                        IOException;

   /**
    * The default throws synchronously instead of returning a rejected Promise, so only strategies
    * that override it support remote login.
    */
   default Promise<Void> startRemoteLogin(HttpServletRequest request,
                                          HttpServletResponse response,
                                          String requestId,
                                          String authResponseEndpoint)
                                          throws ServletException, IOException
   {
      throw new UnsupportedOperationException("remote login");
   }

   Promise<Void> startLogout(HttpServletRequest request,
                             HttpServletResponse response) throws ServletException,
                                                                  IOException;
}
