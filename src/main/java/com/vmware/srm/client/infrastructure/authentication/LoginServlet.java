/*
 * Handles GET on the login endpoint. A user who is already authenticated is redirected straight to
 * the landing path. Otherwise a LoginController runs asynchronously under the configured response
 * timeout. The controller gets an AuthenticationStrategy from the Configurator: WebSso when
 * forcewebsso is present, otherwise OAuth2 with WebSso as a fallback. It then calls startLogin
 * with the landing path, which is /dr/ plus an optional theme query and an optional '#' fragment.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginServlet
      extends HttpServlet
{
   private class LoginController
         extends BaseAsyncController
   {
      private final Configurator _configurator;

      LoginController(HttpServletRequest request,
                      HttpServletResponse response,
                      Configurator configurator)
      {
         super(request, response);

         _configurator = configurator;
      }

      @Override
      protected HttpProcessStage createPipeline()
      {
         // process is run only for its side effects, since the strategy writes the response
         // itself. The flatMap to an empty stream means the controller emits no items of its own.
         return () ->
            process()
               .toStream()
               .flatMap(unused -> Streams.empty());
      }

      private Promise<Void> process()
      {
         return pickStrategy()
            .thenCompose(strategy -> {
               // startLogin can throw synchronously. Catching those exceptions turns them into a
               // rejected Promise, so they take the same path as asynchronous failures.
               try
               {
                  return strategy.startLogin(_request,
                        _response,
                        getRedirectPath(_request));
               }
               catch (Exception e)
               {
                  return Promises.<Void>reject(e);
               }
            });
      }

      private Promise<AuthenticationStrategy> pickStrategy()
      {
         // Only the presence of the parameter counts; both ?forcewebsso and ?forcewebsso=false
         // force WebSso.
         if (_request.getParameterMap().containsKey(FORCE_WEBSSO_PARAM))
         {
            return _configurator.getWebSsoStrategy();
         }
         // Prefer OAuth2, fall back to WebSso.
         return _configurator.getOAuth2Strategy()
               .materialize()
               .thenCompose(oauth2Pr ->
                     _configurator.getWebSsoStrategy()
                        .materialize()
                        .thenCompose(webSsoPr -> {
                              // Both lookups are always awaited, and materialize lets each one be
                              // inspected even when it failed. If both succeed, OAuth2 is used. If
                              // OAuth2 failed but WebSso succeeded, WebSso is used. If WebSso
                              // failed, the result is rejected with its error, even when OAuth2
                              // succeeded.
                              AuthenticationStrategy oauth2Strategy = null;
                              Exception oauth2StrategyExc = null;
                              if (oauth2Pr.isSuccessful())
                              {
                                 oauth2Strategy = oauth2Pr.getResult();
                              }
                              else
                              {
                                 oauth2StrategyExc = oauth2Pr.getError();
                                 LOGGER.error(
                                    "Failed to get OAuth2 strategy for '{}'",
                                    _request.getRequestURI(), oauth2StrategyExc);
                              }

                              if (webSsoPr.isSuccessful())
                              {
                                 final AuthenticationStrategy webSsoStrategy =
                                       webSsoPr.getResult();
                                 return oauth2Strategy == null ?
                                    Promises.resolve(webSsoStrategy) :
                                    Promises.resolve(oauth2Strategy);
                              }
                              else
                              {
                                 Exception webSsoStrategyExc = webSsoPr.getError();
                                 LOGGER.error(
                                       "Failed to get WebSso strategy for '{}'",
                                       _request.getRequestURI(),
                                       webSsoStrategyExc);
                                 if (oauth2StrategyExc != null)
                                 {
                                    // The OAuth2 failure is attached as a suppressed exception, so
                                    // a single rejection carries both causes.
                                    webSsoStrategyExc.addSuppressed(
                                       oauth2StrategyExc);
                                 }
                                 return Promises.reject(webSsoStrategyExc);
                              }
                           }
                        )
               );
      }
   }

   private static final Logger LOGGER =
      LoggerFactory.getLogger(LoginServlet.class);
   private static final String SUCCESS_REDIRECT_PARAM = "successRedirectPath";
   private static final String DR_UI_THEME_PARAM = "drTheme";
   private static final String FORCE_WEBSSO_PARAM = "forcewebsso";

   /**
    * Returns path to redirect a user on successful login.
    * Redirect preserves selected on previous page theme and suceess redirect
    * parameter.
    */
   private static String getRedirectPath(HttpServletRequest request)
   {
      final String theme = request.getParameter(DR_UI_THEME_PARAM);
      final String fragment = request.getParameter(SUCCESS_REDIRECT_PARAM);

      String redirectPath = AuthenticationConstants.BASE_PATH_WITH_SLASH;
      // For example, drTheme=dark with successRedirectPath=#/home gives "/dr/?drTheme=dark#/home".
      // A fragment that does not start with '#' is dropped.
      if (StringUtils.isNotEmpty(theme))
      {
         redirectPath += "?" + DR_UI_THEME_PARAM + "=" + theme;
      }
      if (StringUtils.isNotEmpty(fragment) && fragment.startsWith("#"))
      {
         redirectPath += fragment;
      }

      try
      {
         // The URI constructor rejects malformed input. For example, the theme "a b" contains a
         // space, which raises URISyntaxException, so the path falls back to "/dr/".
         return new URI(redirectPath).parseServerAuthority().toString();
      }
      catch (URISyntaxException e)
      {
         LOGGER.warn(
            "Failed to build redirect url for theme:'{}' and fragment: '{}'",
            theme, fragment, e);

         return AuthenticationConstants.BASE_PATH_WITH_SLASH;
      }
   }

   @Override
   protected void doGet(
         HttpServletRequest request, HttpServletResponse response
         )
         throws IOException
   {
      // An authenticated user skips the login flow; setupSession would reject an existing session
      // in any case.
      if (AuthenticationUtils.isAuthenticated(request))
      {
         response.sendRedirect(getRedirectPath(request));
         return;
      }

      LoginController lc =
         new LoginController(request,
                             response,
                             InitFilter.getConfigurator(request));

      // The controller runs asynchronously, bounded by the response timeout read from Config.
      lc.start(Config.get().getResponseTimeout());
   }
}
