// Stand-in for the SDK interface of the same name.
package com.vmware.identity.websso.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Told the outcome of sending a logout request, of consuming its response, or of a logout
 * request that the identity provider sent.
 */
public interface LogoutProcessor {

   void internalError(Exception exc, HttpServletRequest request, HttpServletResponse response);

   void logoutSuccess(Message msg, HttpServletRequest request, HttpServletResponse response);

   void logoutError(Message msg, HttpServletRequest request, HttpServletResponse response);

   /**
    * @param tenant the tenant of the request, or null
    */
   void logoutRequest(Message msg, HttpServletRequest request, HttpServletResponse response, String tenant);
}
