package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.srm.client.topology.impl.core.TopologyImpl;

import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.apache.commons.lang.Validate;

/**
 * Provides API to handle HTTP sessions.
 */
public final class SessionWrapper {

   /**
    * Keys under which per-session values are stored as HTTP session attributes.
    */
   private static final String  TOPOLOGY_KEY               = "dr-topology";

   private static final String  SESSION_USERNAME_KEY       = "dr-web-sso-username";
   private static final String  SESSION_INDEX_KEY          = "dr-session-index";

   private static final String  INITAL_REDIRECT_PATH_KEY   = "dr.websso.redirect";
   private static final String  AUTH_STRATEGY              = "dr.authentication.strategy";

   private static final String  SESSION_ID_ALIAS           = "dr-session-id-alias";

   // Websocket specific keys
   private static final String  WS_SESSIONS_MAP            = "dr-client-ws-session-map";
   private static final String  WS_LOCALE                  = "dr-ws-locale";

   // Map with all sessions, identified by session index
   private static final ConcurrentMap<String, HttpSession> SESSION_BY_INDEX = new ConcurrentHashMap<>();

   // Disable constructor
   private SessionWrapper() {
   }

   /**
    * Add session to the container (map). This needs to be called after successful authentication method
    * to indicate that the session is authenticated. There should be only one session per session index.
    *
    * @param session
    *           HTTP session to be added
    * @param sessionIndex
    *           Session index identifying the session
    *
    * @return true if session is successfully added, false if another session has been added
    *         before with the same session index
    */
   public static boolean addSession(HttpSession session, String sessionIndex) {
      // Only the first session stored for an index is kept; a later, different session for the
      // same index is not stored and does not replace it.
      HttpSession current = SESSION_BY_INDEX.putIfAbsent(sessionIndex, session);

      // Adding the same session again still counts as success, so calling this twice after
      // authentication is harmless.
      return current == null
            || session.equals(current);
   }

   /**
    * Remove session from the container (map). This needs to be called upon session invalidation.
    *
    * @param sessionIndex
    *           Session index identifying the session
    *
    * @return previously stored session, or null if there is no session for the given session index
    */
   public static HttpSession removeSession(String sessionIndex) {
      // Returns null when no session is stored for the index.
      return SESSION_BY_INDEX.remove(sessionIndex);
   }

   /**
    * Get attribute from the given HTTP session.
    *
    * @param session
    *           the HTTP session
    * @param attribute
    *           key of the attribute
    *
    * @return the retrieved value of the attribute from the session
    */
   @SuppressWarnings("unchecked")
   public static <T> T getAttribute(HttpSession session, String attribute) {
      Validate.notNull(session, "session");
      return (T) session.getAttribute(attribute);
   }

   /**
    * Set an attribute in the given HTTP session
    *
    * @param session
    *           the HTTP session
    * @param attribute
    *           NOT NULL the key
    * @param value
    *           the value to set
    */
   public static <T> void setAttribute(HttpSession session, String attribute, T value) {
      Validate.notNull(session, "session");
      session.setAttribute(attribute, value);
   }

   /**
    * Replaces any existing map, so previously tracked websocket sessions are dropped. The
    * WeakHashMap lets a websocket session be collected once nothing else references it. Locking on
    * the HttpSession only serializes callers that hold the same instance.
    */
   static void initWsSessions(HttpSession httpSession) {
      synchronized (httpSession) {
         setAttribute(httpSession, WS_SESSIONS_MAP, new WeakHashMap<Session, Boolean>());
      }
   }

   /**
    * Precondition: initWsSessions has run and no earlier call has taken the map. Otherwise the
    * attribute is null and keySet throws NullPointerException.
    */
   static Set<Session> getAndClearWsSessions(HttpSession httpSession) {
      synchronized (httpSession) {
         WeakHashMap<Session, Boolean> wsSessions =
            getAttribute(httpSession, WS_SESSIONS_MAP);

         // Detaching the map makes later addWsSession calls return false.
         httpSession.removeAttribute(WS_SESSIONS_MAP);

         // The returned set is a view of the weak map, so entries can still vanish after this
         // returns.
         return wsSessions.keySet();
      }
   }

   public static boolean addWsSession(HttpSession httpSession, Session wsSession) {
      synchronized (httpSession) {
         WeakHashMap<Session, Boolean> wsSessions =
            getAttribute(httpSession, WS_SESSIONS_MAP);

         // False when the map is absent (never initialized or already taken) or the session was
         // already registered.
         return wsSessions != null
               && wsSessions.put(wsSession, Boolean.TRUE) == null;
      }
   }

   public static void removeWsSession(HttpSession httpSession, Session wsSession) {
      synchronized (httpSession) {
         WeakHashMap<Session, Boolean> wsSessions =
            getAttribute(httpSession, WS_SESSIONS_MAP);

         // Without a map there is nothing to remove.
         if (wsSessions == null) return;

         wsSessions.remove(wsSession);
      }
   }

   public static AuthenticationStrategy getAuthStrategy(HttpSession session) {
      return getAttribute(session, AUTH_STRATEGY);
   }

   public static void setAuthStrategy(HttpSession session, AuthenticationStrategy authStrategy) {
      setAttribute(session, AUTH_STRATEGY, authStrategy);
   }

   public static TopologyImpl getTopology(HttpSession session) {
      return getAttribute(session, TOPOLOGY_KEY);
   }

   public static void setTopology(HttpSession session, TopologyImpl topology) {
      setAttribute(session, TOPOLOGY_KEY, topology);
   }

   public static String getUsername(HttpSession session) {
      return getAttribute(session, SESSION_USERNAME_KEY);
   }

   public static void setUsername(HttpSession session, String username) {
      setAttribute(session, SESSION_USERNAME_KEY, username);
   }

   public static String getSessionIndex(HttpSession session) {
      return getAttribute(session, SESSION_INDEX_KEY);
   }

   public static void setSessionIndex(HttpSession session, String sessionIndex) {
      setAttribute(session, SESSION_INDEX_KEY, sessionIndex);
   }

   /**
    * The value is read before the finally block clears it, so a stored path is returned once and a
    * second call gets null.
    */
   public static String getInitialRedirectPath(HttpSession session) {
      try {
         return getAttribute(session, INITAL_REDIRECT_PATH_KEY);
      } finally {
         setAttribute(session, INITAL_REDIRECT_PATH_KEY, null);
      }
   }

   public static void setInitialRedirectPath(HttpSession session, String redirectPath) {
      setAttribute(session, INITAL_REDIRECT_PATH_KEY, redirectPath);
   }

   public static String getSessionIdAlias(HttpSession session) {
      return getAttribute(session, SESSION_ID_ALIAS);
   }

   public static void setSessionIdAlias(HttpSession session, String sessionIdAlias) {
      setAttribute(session, SESSION_ID_ALIAS, sessionIdAlias);
   }

   public static Locale getWsLocale(HttpSession session) {
      return getAttribute(session, WS_LOCALE);
   }

   public static void setWsLocale(HttpSession session, Locale locale) {
      setAttribute(session, WS_LOCALE, locale);
   }
}
