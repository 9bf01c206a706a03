/*
 * Generates a random nonce at login, stores it in the session and sends it to the browser in a
 * cookie. enforce then requires every non-GET request to echo that value in a header. guardSession
 * reads the session with getSession(false) and fails through Validate if there is none, so it must
 * run after the session is created. setupSession calls it right after creating the session.
 * Requests that are not HTTP, and GET requests, pass without a check.
 */
package com.vmware.srm.client.infrastructure.authentication;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * CSRF guard based on the synchronizer token pattern.
 *
 * After login a new nonce is stored in the session and sent to the client
 * in the 'csrf-token' cookie. The client sends the nonce back in the
 * 'x-csrf-token' header with each non-GET request. Requests whose header
 * does not match the session nonce are rejected with 403.
 */
public class CsrfGuard
{
   private static final Logger LOGGER =
      LoggerFactory.getLogger(CsrfGuard.class);
   private static final String CSRF_NONCE_SESSION_ATTR_NAME = "DR_CSRF_NONCE";
   private static final String CSRF_NONCE_RESPONSE_PARAM = "csrf-token";
   private static final String CSRF_NONCE_REQUEST_PARAM = "x-csrf-token";
   /**
    * Same value as AuthenticationConstants.BASE_PATH_WITH_SLASH; used as the cookie path, so the
    * browser sends the nonce cookie only for paths under /dr/.
    */
   private static final String BASE_PATH_WITH_SLASH = "/dr/";
   private static final int DENY_STATUS = HttpServletResponse.SC_FORBIDDEN;
   /**
    * One SecureRandom instance is shared by every nonce generation.
    */
   private static final Random RANDOM_SOURCE = new SecureRandom();

   /**
    * On successful login update session with the new guard nonce
    * and send it to the client.
    */
   public static void guardSession(HttpServletRequest request,
                                   HttpServletResponse response)
   {
      Validate.notNull(request, "request");
      Validate.notNull(response, "response");

      HttpSession session = request.getSession(false);
      Validate.notNull(session, "session");

      LOGGER.trace("CSRF guard session");

      String newNonce = generateNonce();
      setReponseNonce(newNonce, request, response);
      session.setAttribute(CSRF_NONCE_SESSION_ATTR_NAME, newNonce);
   }

   /**
    * The two-argument form always denies a non-GET request that has no session;
    * AuthenticationFilter uses this form.
    */
   static boolean enforce(ServletRequest request,
                          ServletResponse response) throws IOException
   {
      return enforce(request, response, true /*failOnNoSession*/);
   }

   /**
    * Returns true when the request may continue, and false only after a 403 has already been sent,
    * so callers simply stop on false. The method comparison is exact and case-sensitive, so only
    * "GET" skips the check; HEAD or OPTIONS requests still need the header.
    */
   static boolean enforce(ServletRequest request,
                          ServletResponse response,
                          boolean failOnNoSession) throws IOException
   {
      if (!(request instanceof HttpServletRequest) ||
            !(response instanceof HttpServletResponse))
      {
         return true;
      }

      HttpServletRequest req = (HttpServletRequest)request;
      HttpServletResponse res = (HttpServletResponse)response;

      if("GET".equals(req.getMethod()))
      {
         return true;
      }

      HttpSession session = req.getSession(false);
      if (session == null)
      {
         LOGGER.warn("CSRF guard - no session");
         // With failOnNoSession false, a non-GET request without a session passes unchecked.
         if (failOnNoSession)
         {
            res.sendError(DENY_STATUS);
            return false;
         }
         else
         {
            return true;
         }
      }

      String sessionNonce = (String)session
         .getAttribute(CSRF_NONCE_SESSION_ATTR_NAME);
      String previousNonce = req.getHeader(CSRF_NONCE_REQUEST_PARAM);

      // If either the session nonce or the header is missing, the request is denied. A session on
      // which guardSession never ran therefore rejects every non-GET request.
      if (sessionNonce != null && previousNonce != null &&
          sessionNonce.equals(previousNonce))
      {
         return true;
      }

      LOGGER.warn("CSRF guard - DENY");

      res.sendError(DENY_STATUS);
      return false;
   }

   private static void setReponseNonce(String nonce,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
   {
      LOGGER.trace("CSRF guard set response new nonce");

      // An incoming cookie with the same name is reused, and only its value is replaced.
      Cookie cookie = getCookie(request, CSRF_NONCE_RESPONSE_PARAM);
      if (cookie == null)
      {
         cookie = new Cookie(CSRF_NONCE_RESPONSE_PARAM, nonce);
      }
      else
      {
         cookie.setValue(nonce);
      }
      // A cookie read from the request carries no path or flags, so both are set again.
      cookie.setPath(BASE_PATH_WITH_SLASH);
      cookie.setSecure(true);
      response.addCookie(cookie);
   }

   private static Cookie getCookie(HttpServletRequest request, String name)
   {
      // getCookies returns null when the request carries no cookies, so that case is checked
      // before the loop.
      if (request.getCookies() != null)
      {
         for (Cookie cookie: request.getCookies())
         {
            if (cookie.getName().equals(name))
            {
               return cookie;
            }
         }
      }
      return null;
   }

   private static String generateNonce()
   {
      // Sixteen random bytes produce a 32-character uppercase hex string.
      byte[] random = new byte[16];
      StringBuilder buffer = new StringBuilder();

      RANDOM_SOURCE.nextBytes(random);
      for (byte aRandom : random)
      {
         // The mask is applied after promotion to int, which drops the sign bits, so high stays
         // between 0 and 15 even for negative bytes. For example, byte 0xA7 (−89) gives high
         // 0xA0>>4 = 10, which becomes 'A', and low 7, which becomes '7', producing "A7".
         byte high = (byte)((aRandom & 0xf0) >> 4); // 1111 0000;
         byte low = (byte)(aRandom & 0x0f);         // 0000 1111;
         if (high < 10)
         {
            buffer.append((char)('0' + high));
         }
         else
         {
            buffer.append((char)('A' + (high - 10)));
         }
         if (low < 10)
         {
            buffer.append((char)('0' + low));
         }
         else
         {
            buffer.append((char)('A' + (low - 10)));
         }
      }
      return buffer.toString();
   }
}
