/*
 * Builds asynchronously an immutable bundle of OAuth2 login settings: the vAPI endpoint, the app's
 * two redirect URLs, the identity provider's auth and token endpoints and query parameters, the
 * client id and secret from Config, and the server registration. create resolves to null when no
 * providers are listed, which includes a null vAPI endpoint and a missing list operation.
 * Otherwise the first provider is used, and only OAuth2 and OIDC providers are supported. Other
 * lookup failures reject the promise.
 */
package com.vmware.srm.client.infrastructure.oauth2;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vcenter.identity.ProvidersTypes;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2Context {
   /**
    * The path constants are relative; the redirect URL builders prefix them with "/dr/".
    */
   public static final String OAUTH2 = "oauth2";
   public static final String OAUTH2_LOGIN_RESPONSE_PATH = "authentication/oauth2/oauth2login";
   public static final String OAUTH2_REMOTE_LOGIN_RESPONSE_PATH = "remotelogin/oauth2/oauth2remotelogin";
   public static final String OAUTH2_REMOTE_LOGIN_REFRESH_PATH = "remotelogin/oauth2/refresh";

   private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2Context.class);

   public static Promise<OAuth2Context> create() {
      Promise<Config> config = Promises.from(Config::get);
      Promise<LsppServiceEndpoint> vApiEndpoint = OAuth2VapiUtils.getVapiLsppEndpoint();
      Promise<LsppService> serverRegistration = OAuth2VapiUtils.getServerRegistration();
      // A null endpoint yields an empty provider list, so create resolves to null rather than
      // failing.
      Promise<List<ProvidersTypes.Summary>> idps = vApiEndpoint.thenCompose(ep -> {
         if (ep == null) {
            LOGGER.warn("No vAPI endpoint found");
            return Promises.resolve(Collections.emptyList());
         } else {
            return OAuth2VapiUtils.listIdentityProviders(ep);
         }
      });

      // A missing vAPI operation is treated as having no identity providers.
      idps = idps.materialize().thenCompose(pr -> {
         // materialize turns the outcome into a result object, so an error can be inspected here
         // instead of rejecting straight through.
         if (pr.isSuccessful()) {
            return Promises.resolve(pr.getResult());
         }

         Exception exc = pr.getError();
         if (exc instanceof OperationNotFound) {
            LOGGER.warn("vApi operation not found", exc);
            return Promises.resolve(Collections.emptyList());
         }

         // Any error other than a missing operation still rejects the returned promise.
         return Promises.reject(exc);
      });

      // Waits for both the Config and the provider list before choosing a provider.
      return config.thenCombineCompose(idps, (cfg, providers) -> {
         if (providers.isEmpty()) {
            LOGGER.info("No OAuth2 IDPs found.");
            return Promises.resolve(null);
         }

         // Only the first provider is used; any others are ignored.
         ProvidersTypes.Summary idp = providers.get(0);
         LOGGER.info("Using OAuth2 IDP: {}", idp);
         // The endpoint promise is reused here together with the server registration, so both must
         // resolve before the context is built.
         return vApiEndpoint.thenCombine(serverRegistration, (ep, serverReg) -> {
            ProvidersTypes.ConfigType type = idp.getConfigTag();
            // OAuth2 and OIDC summaries expose the same three values, so both branches differ only
            // in which summary they read.
            if (ProvidersTypes.ConfigType.Oauth2.equals(type)) {
               ProvidersTypes.Oauth2Summary oauth2Summary = idp.getOauth2();
               return new OAuth2Context(ep, buildAppOAuth2RedirectUrl(),
                  buildAppOAuth2RemoteLoginRedirectUrl(),
                  oauth2Summary.getAuthEndpoint(), oauth2Summary.getTokenEndpoint(),
                  cfg.getOauth2ClientId(), cfg.getOauth2ClientSecret(),
                  oauth2Summary.getAuthQueryParams(), serverReg);
            } else if (ProvidersTypes.ConfigType.Oidc.equals(type)) {
               ProvidersTypes.OidcSummary oidcSummary = idp.getOidc();
               return new OAuth2Context(ep, buildAppOAuth2RedirectUrl(),
                  buildAppOAuth2RemoteLoginRedirectUrl(),
                  oidcSummary.getAuthEndpoint(), oidcSummary.getTokenEndpoint(),
                  cfg.getOauth2ClientId(), cfg.getOauth2ClientSecret(),
                  oidcSummary.getAuthQueryParams(), serverReg);
            }

            // Any other config tag, including a null one, falls through to this exception inside
            // the combine callback.
            throw new RuntimeException("Unsupported identity provider type: " + type);
         });
      });
   }

   private static URI buildAppOAuth2RedirectUrl() {
      // The relative path starts with a slash, so resolve replaces whatever path the app URL has
      // and keeps only its scheme, host and port.
      final URI relativePath = URI.create("/dr/" + OAUTH2_LOGIN_RESPONSE_PATH);
      return Config.get().getAppUrl().resolve(relativePath);
   }

   private static URI buildAppOAuth2RemoteLoginRedirectUrl() {
      // Built the same way as the login redirect URL, with the remote-login path.
      final URI relativePath = URI.create("/dr/" + OAUTH2_REMOTE_LOGIN_RESPONSE_PATH);
      return Config.get().getAppUrl().resolve(relativePath);
   }

   private final LsppServiceEndpoint _vapiEndpoint;
   private final URI _appOAuth2RedirectUrl;
   private final URI _appOAuth2RemoteLoginRedirectUrl;
   private final URI _authEndpoint;
   private final URI _tokenEndpoint;
   private final String _clientId;
   private final String _clientSecret;
   private final Map<String, List<String>> _authQueryParams;
   private final LsppService _serverRegistration;

   private OAuth2Context(LsppServiceEndpoint vapiEndpoint,
         URI appOAuth2RedirectUrl,
         URI appOAuth2RemoteLoginRedirectUrl,
         URI authEndpoint,
         URI tokenEndpoint,
         String clientId,
         String clientSecret,
         Map<String, List<String>> authQueryParams,
         LsppService serverRegistration) {
      this._vapiEndpoint = vapiEndpoint;
      this._appOAuth2RedirectUrl = appOAuth2RedirectUrl;
      this._appOAuth2RemoteLoginRedirectUrl = appOAuth2RemoteLoginRedirectUrl;
      this._authEndpoint = authEndpoint;
      this._tokenEndpoint = tokenEndpoint;
      this._clientId = clientId;
      this._clientSecret = clientSecret;
      // A null parameter map is stored as an empty map, so getAuthQueryParams never returns null.
      this._authQueryParams = authQueryParams == null ? Collections.emptyMap() : authQueryParams;
      this._serverRegistration = serverRegistration;
   }

   public LsppServiceEndpoint getVapiEndpoint() {
      return this._vapiEndpoint;
   }

   public URI getAuthEndpoint() {
      return this._authEndpoint;
   }

   public URI getTokenEndpoint() {
      return this._tokenEndpoint;
   }

   public String getClientId() {
      return this._clientId;
   }

   public String getClientSecret() {
      return this._clientSecret;
   }

   public Map<String, List<String>> getAuthQueryParams() {
      return this._authQueryParams;
   }

   public URI getAppOAuth2RedirectUrl() {
      return this._appOAuth2RedirectUrl;
   }

   public URI getAppOAuth2RemoteLoginRedirectUrl() {
      return this._appOAuth2RemoteLoginRedirectUrl;
   }

   public LsppService getServerRegistration() {
      return this._serverRegistration;
   }
}
