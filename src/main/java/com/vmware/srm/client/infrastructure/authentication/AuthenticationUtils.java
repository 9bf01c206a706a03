package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.data.ServerGuidData;
import com.vmware.srm.client.infrastructure.authentication.data.SiteAuthenticatedData;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.reactive.impl.request.RequestContext;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.core.TopologyImpl;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SubjectNameId;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationUtils.class);

    /**
     * Checks if http session exists and it is associated with valid Topology.
     */
    public static boolean isAuthenticated(HttpServletRequest request) {
        // The session is looked up with create=false, so checking never creates a session.
        Validate.notNull(request, "request");

        HttpSession session = request.getSession(false /*create*/);
        if (session == null) {
            return false;
        }

        Topology topology;
        try {
            // Throws IllegalStateException if the session was invalidated concurrently, which
            // counts as not authenticated.
            topology = SessionWrapper.getTopology(session);
        } catch (IllegalStateException exc) {
            // session is invalidated
            return false;
        }
        return topology!= null && topology.isAuthenticated();
    }

    /**
     * Does nothing when there is no session and tolerates one that is already invalidated.
     */
    public static void invalidateSession(HttpServletRequest request) {
        Validate.notNull(request, "request");
        HttpSession session = request.getSession(false /*create*/);
        if (session == null) {
            return;
        }
        try {
            session.invalidate();
        } catch (IllegalStateException exc) {
            // session is already invalidated
        }
    }

    /**
     * Builds and initializes a Topology for the user's act-as token. On every failure path,
     * including a synchronous throw from init, the TopologyImpl is destroyed before the promise
     * rejects.
     */
    private static Promise<TopologyImpl> createTopology(SsoContext context,
                                                        SamlToken actAsToken,
                                                        String username,
                                                        String sessionIdAlias) {
        Config appConfig;
        try {
            appConfig = Config.get();
        } catch (Exception exc) {
            // A Config failure becomes a rejected promise, so callers handle one failure path.
            return Promises.reject(exc);
        }

        Callable<Promise<TopologyImpl>> call = () ->
            context.getSolutionUserTokenProvider().getToken()
                .thenCompose(suToken -> {
                    TopologyImpl impl = new TopologyImpl(appConfig.getLsppUrl(),
                                                         appConfig.getLsppThumbprint());
                    try {
                        // Resolves only after the local servers have been collected, so the
                        // returned topology is populated.
                        return impl.init(suToken, actAsToken)
                            .thenCompose(view -> view.getLocalServers().collect())
                            .thenApply(unused -> impl)
                            .onError(unused -> impl.destroy());
                    } catch (Exception exc) {
                        impl.destroy();
                        return Promises.reject(exc);
                    }
                });

        // The token call runs with no request context and is tagged with the user's name and
        // session alias.
        Callable<Promise<TopologyImpl>> noContext =
            () -> RequestContext.noContext(call);

        try {
            return SessionInfo.withSessionInfo(noContext, username, sessionIdAlias)
                                .call();
        } catch (Exception exc) {
            return Promises.reject(exc);
        }

    }

   /**
    * setupSession should be called when the user has been authenticated
    * inside of the provided login strategy and initialization of the session
    * can start.
    *
    * @param ssoContext Sso user context
    * @param authStrategy Authentication strategy
    * @param username Session will set username for the auth token, if not null,
    * if it is null, token user name will be used for setup
    * @param token LSPP token of the authenticated user
    * @param sessionIndex Session index associated with the hosted solution single sign on token
    * @param redirectPath Redirect path after session has been started and confirmed
    *                     by /dr/authentication/confirm
    * @param request HTTP request
    * @param response HTTP response
    */
   public static Promise<Void> setupSession(SsoContext ssoContext,
                                            AuthenticationStrategy authStrategy,
                                            String username,
                                            SamlToken token,
                                            String sessionIndex,
                                            String redirectPath,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
   {
      // Login must start without a session. An existing session rejects rather than being reused.
      if (request.getSession(false) != null) {
         return Promises.reject(new IllegalArgumentException("Session already created."));
      }

      // Generate session alias.
      String sessionIdAlias = String.valueOf(new SecureRandom().nextLong());

      // String.valueOf of a random long, so the alias may start with a minus sign.
      String sessionUser = username == null
                           ? getUsername(token)
                           : username;

      // The HTTP session is created only after the topology succeeds, so a failed login leaves no
      // session behind.
      return createTopology(ssoContext, token, sessionUser, sessionIdAlias)
         .thenApply((topology) -> {
            HttpSession newSession;
            try {
               // Create new session.
               newSession = request.getSession(true);
            } catch (RuntimeException exc) {
                LOGGER.error("Failed to create new session: ", exc);
                topology.destroy();
                throw exc;
            }

            if (newSession == null) {
                topology.destroy();
                throw new IllegalStateException("Session is null.");
            } else if (!newSession.isNew()) {
                topology.destroy();
                throw new IllegalStateException("Session already created.");
            }

            LOGGER.info("Session {} started.", sessionIdAlias);

            // fill session
            SessionWrapper.setSessionIdAlias(newSession, sessionIdAlias);
            // While session is being established do not set timeout.
            // The regular session timeout is set by the confirmation servlet.

            CsrfGuard.guardSession(request, response);

            // guardSession needs the session created above, because it validates
            // getSession(false).
            try {
                SessionWrapper.setTopology(newSession, topology);
            } catch (IllegalStateException exc) {
                topology.destroy();
                throw exc;
            }
            SessionWrapper.setAuthStrategy(newSession, authStrategy);
            SessionWrapper.setUsername(newSession, sessionUser);
            SessionWrapper.setWsLocale(newSession, request.getLocale());
            if (sessionIndex != null) {
                // Only one session may be registered per session index. A duplicate invalidates
                // this session and fails the login; it gets no index, so ending it leaves the
                // earlier session's entry in place.
                if (!SessionWrapper.addSession(newSession, sessionIndex)) {
                    newSession.invalidate();
                    throw new RuntimeException("Session for given session index"
                                               + " already added.");
                }
                SessionWrapper.setSessionIndex(newSession, sessionIndex);
            }
            SessionWrapper.setInitialRedirectPath(newSession, redirectPath);

            // After this the HTTP client browser session will be able to make
            // regular JavaScript calls to DR server.
            try
            {
                response.sendRedirect(AuthenticationConstants.CONFIRM_PATH);
            }
            catch(IOException exc)
            {
                // A redirect failure is only logged, and the promise still resolves.
                LOGGER.error("Failed to redirect response:", exc);
            }

            return null;
        });
   }

   /**
    * Should be called on logout.
    * @param session Session to be destroyed
    */
   public static void destroySession(HttpSession session)
   {
      // Tolerates a session that is already invalidated, so repeated logout calls are harmless.
      Validate.notNull(session, "session");

      try
      {
         session.invalidate();
      }
      catch (IllegalStateException exc)
      {
         // ignore invalidate call that has already been done
      }
   }

   /**
    * Returns user name associated with the provided token.
    * Format behavior may change any time.
    */
   private static String getUsername(SamlToken token)
   {
      // Prefers "name@domain" from the subject (for example, name "admin" and domain "corp" give
      // "admin@corp"), then the subject name id value, otherwise "".
      Validate.notNull(token, "token");
      PrincipalId pid =  token.getSubject();
      if (pid != null) {
         return pid.getName() + "@" + pid.getDomain();
      }

      SubjectNameId sni = token.getSubjectNameId();
      if (sni != null) {
         return sni.getValue();
      }

      return "";
   }

   /**
    * Checks whether login to the given remote server is required.
    *
    * @param context remote topology request context
    * @param remoteVcId guid of the server to check
    */
   public static Promise<SiteAuthenticatedData> checkLoginRequired(
         DrRequestContext<? extends ServersView> context,
         String remoteVcId)
   {
      ServerGuidData data = new ServerGuidData();
      data.setPairServerGuid(remoteVcId);

      // Dispatch failures do not reject. They map to SiteAuthenticatedData("", false).
      return context.dispatch("getSiteAuthenticatedData", data)
         .materialize()
         .thenApply(
            (siteAuthenticatedResult) ->  {
               if (siteAuthenticatedResult.isSuccessful()) {
                  return (SiteAuthenticatedData)siteAuthenticatedResult.getResult();
               } else {
                  return new SiteAuthenticatedData("", false);
               }
            }
         );
   }
}
