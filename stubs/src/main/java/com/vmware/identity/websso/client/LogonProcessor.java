// Stand-in for the SDK interface of the same name.
package com.vmware.identity.websso.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Told the outcome of sending a sign-in request or of consuming its response.
 */
public interface LogonProcessor {

   void internalError(Exception exc, HttpServletRequest request, HttpServletResponse response);

   void authenticationSuccess(Message msg, HttpServletRequest request, HttpServletResponse response);

   void authenticationError(Message msg, HttpServletRequest request, HttpServletResponse response);
}
