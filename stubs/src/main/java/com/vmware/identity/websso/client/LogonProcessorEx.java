// Stand-in for the SDK interface of the same name.
package com.vmware.identity.websso.client;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A LogonProcessor that is also told the locale and tenant of the request.
 */
public interface LogonProcessorEx extends LogonProcessor {

   void internalError(Exception exc, Locale locale, String tenant, HttpServletRequest request,
         HttpServletResponse response);

   void authenticationSuccess(Message msg, Locale locale, String tenant, HttpServletRequest request,
         HttpServletResponse response);

   void authenticationError(Message msg, Locale locale, String tenant, HttpServletRequest request,
         HttpServletResponse response);
}
