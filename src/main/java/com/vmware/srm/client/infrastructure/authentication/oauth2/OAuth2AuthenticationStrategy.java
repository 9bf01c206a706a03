/*
 * Starts OAuth2 authorization-code logins and keeps the state that links each redirect to its
 * callback. startLogin and startRemoteLogin send the browser to the authorization endpoint with
 * client id, redirect URI, a fresh random state and any configured extra parameters. The state key
 * maps, in one bounded map shared by all instances, to whether the login is local or remote, its
 * redirect path or response endpoint, and a request id. When the callback arrives, processRequest
 * removes that entry and calls the matching visitor method, so each state is honoured at most
 * once. The getters expose OAuth2 and SSO context settings to the token exchange code.
 */
package com.vmware.srm.client.infrastructure.authentication.oauth2;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationUtils;
import com.vmware.srm.client.infrastructure.http.HttpUtils;
import com.vmware.srm.client.infrastructure.oauth2.OAuth2Context;
import com.vmware.srm.client.infrastructure.oauth2.remotelogin.RemoteLoginRequestVerifier;
import com.vmware.srm.client.infrastructure.oauth2.remotelogin.RemoteLoginVerifiers;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.util.UriComponentsBuilder;

public class OAuth2AuthenticationStrategy implements AuthenticationStrategy {

   private static final String LOG_OFF_PATH = "/app/logout.jsp"; //$NON-NLS-1$
   private static final String CLIENT_ID_PARAM = "client_id"; //$NON-NLS-1$
   private static final String REDIRECT_URI_PARAM = "redirect_uri"; //$NON-NLS-1$
   private static final String STATE_PARAM = "state"; //$NON-NLS-1$

   /**
    * processRequest calls exactly one of these per request, and the visitor chooses the result
    * type T.
    */
   public interface LoginRequestVisitor<T> {
      Promise<T> processLogin(String redirectPath);
      Promise<T> processRemoteLogin(String requestId, String authResponseEndpoint);
      Promise<T> processInvalidRequest();
   }

   /**
    * Immutable record held under a state key between the outgoing redirect and the callback. For a
    * local login the request id is null and the response endpoint holds the redirect path.
    */
   private static final class LoginRelayData {
      private final boolean _isRemoteLogin;   // Local(consumer app)/remote(provider app) login
      private final String _responseEndpoint; // Login optional url path / auth response endpoint URL
      private final String _requestId;        // Request ID, defined in request/response protocol between 2 nodes.

      public boolean isRemoteLogin() {
         return _isRemoteLogin;
      }

      public String getResponseEndpoint() {
         return _responseEndpoint;
      }

      public String getRequestId() {
         return _requestId;
      }

      private LoginRelayData(boolean isRemoteLogin, String responseEndpoint, String requestId) {
         _isRemoteLogin = isRemoteLogin;
         _responseEndpoint = responseEndpoint;
         _requestId = requestId;
      }
   }

   /**
    * Limit on pending states. With removeEldestEntry, adding the 1001st entry evicts the oldest
    * one by insertion order, and a callback for an evicted state is treated as an invalid request.
    */
   private static final int MAX_REQUESTS = 1000;
   /**
    * Static, so pending logins are shared across all strategy instances. Every read and write
    * synchronizes on the map because LinkedHashMap has no locking of its own.
    */
   private static final Map<String, LoginRelayData> LOGIN_DATA_BY_UUID =
      new LinkedHashMap<String, LoginRelayData>() {
         @Override
         protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_REQUESTS;
         }
      };

   private final OAuth2Context _oauth2Context;
   private final SsoContext _ssoContext;
   private final RemoteLoginRequestVerifier _remoteLoginVerifier;

   public OAuth2AuthenticationStrategy(OAuth2Context oauth2Context, SsoContext ssoContext) {
      _oauth2Context = oauth2Context;
      _ssoContext = ssoContext;
      // Built once from the server registration and SSO context; this class only hands it out
      // through getRemoteLoginVerifier.
      _remoteLoginVerifier = RemoteLoginVerifiers.createRequestVerifier(oauth2Context.getServerRegistration(), ssoContext);
   }

   @Override
   public Promise<Void> startLogin(HttpServletRequest request,
                            HttpServletResponse response,
                            String redirectPath) throws IOException {
      // The same localized text is sent with the 400 response and carried by the rejection.
      if (AuthenticationUtils.isAuthenticated(request)) {
         // Authenticated sessions aren't allowed to start another login process
         String msg = L10N.localize("sessionAlreadyAuthenticated");

         response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);

         return Promises.reject(new RuntimeException(msg));
      }

      // Start redirect
      response.sendRedirect(buildAuthCodeRequestUrl(null, redirectPath, false));

      return Promises.resolve(null);
   }

   @Override
   public Promise<Void> startRemoteLogin(HttpServletRequest request,
                                         HttpServletResponse response,
                                         String requestId,
                                         String authResponseEndpoint)
      throws ServletException, IOException {
      // Start redirect
      response.sendRedirect(buildAuthCodeRequestUrl(requestId, authResponseEndpoint, true));

      return Promises.resolve(null);
   }

   @Override
   public Promise<Void> startLogout(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
      // Passing false avoids creating a new session. Without an existing one the call answers 401
      // and rejects.
      HttpSession session = request.getSession(false);

      if (session == null) {
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return Promises.reject(new RuntimeException(L10N.localize("sessionNotAuthenticated")));
      }

      // The session is destroyed before any output is written; only then are the headers set and
      // the logout view included.
      AuthenticationUtils.destroySession(session);

      response.setHeader("Content-type", "text/html");
      HttpUtils.setNoCache(response);

      // Include the logout view and return
      RequestDispatcher view = request.getRequestDispatcher(LOG_OFF_PATH);

      // include writes the logout page into this response and returns here, so the promise
      // resolves after the page is rendered.
      view.include(request, response);

      return Promises.resolve(null);
   }

   /**
    * Processes a login request.
    * @param request Http request from client
    * @param processor The request processor
    * @return A promise with the result using the supplied request processor.
    */
   public <T> Promise<T> processRequest(HttpServletRequest request,
                                             LoginRequestVisitor<T> processor) {
      // A missing parameter gives null; remove(null) finds nothing because stored keys are UUID
      // strings, so the request is handled as invalid.
      final String state = request.getParameter(STATE_PARAM);
      LoginRelayData loginRelayData;

      synchronized (LOGIN_DATA_BY_UUID) {
         // remove, not get, makes each state single-use: replaying the same callback URL reaches
         // processInvalidRequest.
         loginRelayData = LOGIN_DATA_BY_UUID.remove(state);
      }

      if (loginRelayData == null) {
         // Not a valid request
         return processor.processInvalidRequest();
      }

      return loginRelayData.isRemoteLogin()
         ? processor.processRemoteLogin(loginRelayData.getRequestId(), loginRelayData.getResponseEndpoint())
         : processor.processLogin(loginRelayData.getResponseEndpoint());
   }

   public RemoteLoginRequestVerifier getRemoteLoginVerifier() {
      return _remoteLoginVerifier;
   }

   public LsppServiceEndpoint getVapiEndpoint() {
      return _oauth2Context.getVapiEndpoint();
   }

   public LsppService getSsoRegistration() {
      return _ssoContext.getSsoRegistration();
   }

   public SsoContext getSsoContext() {
      return _ssoContext;
   }

   public URI getTokenEndpoint() {
      return _oauth2Context.getTokenEndpoint();
   }

   public Map<String, List<String>> getQueryParams() {
      return _oauth2Context.getAuthQueryParams();
   }

   public URI getAppRedirectUrl() {
      return _oauth2Context.getAppOAuth2RedirectUrl();
   }

   public URI getRemoteLoginRedirectUrl() {
      return _oauth2Context.getAppOAuth2RemoteLoginRedirectUrl();
   }

   public String getClientId() {
      return _oauth2Context.getClientId();
   }

   public String getClientSecret() {
      return _oauth2Context.getClientSecret();
   }

   /**
    * Builds the authorization URL from the auth endpoint: client_id, then redirect_uri chosen by
    * login type, then state, then each configured extra parameter in map order. Generating the
    * state also stores the relay data, so every URL built here leaves a pending map entry.
    */
   private String buildAuthCodeRequestUrl(String requestId, String redirectPath, boolean isRemoteLogin) {
      UriComponentsBuilder builder = UriComponentsBuilder.
         fromUri(_oauth2Context.getAuthEndpoint()).
         queryParam(CLIENT_ID_PARAM, _oauth2Context.getClientId()).
         queryParam(REDIRECT_URI_PARAM,
            isRemoteLogin
               ? _oauth2Context.getAppOAuth2RemoteLoginRedirectUrl()
               : _oauth2Context.getAppOAuth2RedirectUrl()).
         queryParam(STATE_PARAM, generateStateParam(requestId, redirectPath, isRemoteLogin));
      final Map<String, List<String>> queryParams = _oauth2Context.getAuthQueryParams();

      for (final Map.Entry<String, List<String>> e : queryParams.entrySet()) {
         builder = builder.queryParam(e.getKey(), e.getValue());
      }
      return builder.toUriString();
   }

   /**
    * Generates unique identifier state and stores it with information about
    * the requested redirectPath.
    * @param requestId Request ID
    * @param redirectPath Login optional url path / auth response endpoint URL
    * @param isRemoteLogin The app is a provider or not
    * @return Unique Identifier string for a login request.
    */
   private String generateStateParam(String requestId, String redirectPath, boolean isRemoteLogin) {
      // The entry is stored before the URL is returned, so it already exists when the
      // authorization server redirects back.
      final String key = UUID.randomUUID().toString();

      synchronized (LOGIN_DATA_BY_UUID) {
         LOGIN_DATA_BY_UUID.put(key, new LoginRelayData(isRemoteLogin, redirectPath, requestId));
      }

      return key;
   }
}
