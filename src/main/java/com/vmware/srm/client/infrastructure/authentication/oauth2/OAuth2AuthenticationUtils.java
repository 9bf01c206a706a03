/*
 * Performs the network side of the OAuth2 login. First it posts an authorization code or refresh
 * token to the token endpoint with HTTP Basic client credentials and parses the JSON reply into
 * OAuth2TokenResponse. Then it trades the access and ID tokens at the TokenExchange service for a
 * SAML token, which is Base64-decoded and validated against the SSO signing certificates. Both
 * token-endpoint methods build only their form parameters and share executeJwtTokenOp. The SAML
 * path runs through three overloads: the public one adds the solution-user token provider and
 * token parsing, the next builds a trust store from the endpoint certificates, and the last sets
 * timeouts, creates the service stub and issues the call once a security context exists.
 */
package com.vmware.srm.client.infrastructure.authentication.oauth2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.http.io.HttpResponseController;
import com.vmware.srm.client.infrastructure.vapi.AsyncCallbackPromise;
import com.vmware.srm.client.infrastructure.vapi.VapiServiceImpl;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.infrastructure.http.io.AsyncClientUtils;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.tokenservice.TokenExchange;
import com.vmware.vcenter.tokenservice.TokenExchangeTypes;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;

public class OAuth2AuthenticationUtils {

   /**
    * OAuth2 token response.
    */
   public static final class OAuth2TokenResponse {
      @JsonProperty("access_token")
      public String accessToken;

      @JsonProperty("refresh_token")
      public String refreshToken;

      @JsonProperty("id_token")
      public String idToken;

      @JsonProperty("token_type")
      public String tokenType;

      @JsonProperty("expires_in")
      public int expiresIn;

      @JsonProperty("scope")
      public String scope;
   }

   private static final String AUTH_HEADER_NAME = "Authorization"; //$NON-NLS-1$
   public static final String CODE_PARAM = "code"; //$NON-NLS-1$
   public static final String GRAND_TYPE_PARAM = "grant_type"; //$NON-NLS-1$
   public static final String AUTH_CODE_GRAND_TYPE_PARAM_VALUE = "authorization_code"; //$NON-NLS-1$
   public static final String REFRESH_TOKEN_GRAND_TYPE_PARAM_VALUE = "refresh_token"; //$NON-NLS-1$
   public static final String APP_REDIRECT_URL_PARAM = "redirect_uri"; //$NON-NLS-1$
   public static final String REFRESH_TOKEN_PARAM = "refresh_token"; //$NON-NLS-1$

   /**
    * Joins id and secret with a colon and Base64-encodes the UTF-8 bytes; for example "app" and
    * "s3" give "Basic YXBwOnMz".
    */
   static String createAuthHeader(String clientId, String clientSecret) {
      final String up = clientId + ':' + clientSecret;

      return "Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Exchanges an authorization code for a JWT token. The token parameters
    * are sent in the form body of the request.
    * @param authCode authorization code
    * @param tokenEndpoint token endpoint URI
    * @param clientId client id
    * @param clientSecret client secret
    * @param appRedirectUrl redirect URL of the application
    * @param queryParams additional query parameters
    * @return promise of the token response
    */
   public static Promise<OAuth2TokenResponse> exchangeAuthCodeForJwtToken(
      String authCode,
      URI tokenEndpoint,
      String clientId,
      String clientSecret,
      URI appRedirectUrl,
      Map<String, List<String>> queryParams) {
      // The redirect URI is sent again because the token endpoint compares it with the one from
      // the authorization request; a null appRedirectUrl throws NullPointerException here, before
      // any request is made.
      final List<BasicNameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair(CODE_PARAM, authCode));
      params.add(new BasicNameValuePair(GRAND_TYPE_PARAM, AUTH_CODE_GRAND_TYPE_PARAM_VALUE));
      params.add(new BasicNameValuePair(APP_REDIRECT_URL_PARAM, appRedirectUrl.toString()));

      return executeJwtTokenOp(tokenEndpoint, clientId, clientSecret, queryParams, params);
   }

   public static Promise<OAuth2TokenResponse> refreshJwtToken(URI tokenEndpoint,
                                                              String clientId,
                                                              String clientSecret,
                                                              String refreshToken,
                                                              Map<String, List<String>> queryParams) {
      // Token parameters are sent in the form body
      final List<BasicNameValuePair> params = new ArrayList<>();
      // A refresh sends only the grant type and refresh token; no code or redirect URI is
      // included.
      params.add(new BasicNameValuePair(GRAND_TYPE_PARAM, REFRESH_TOKEN_GRAND_TYPE_PARAM_VALUE));
      params.add(new BasicNameValuePair(REFRESH_TOKEN_PARAM, refreshToken));

      return executeJwtTokenOp(tokenEndpoint, clientId, clientSecret, queryParams, params);
   }

   private static Promise<OAuth2TokenResponse> executeJwtTokenOp(URI tokenEndpoint,
                                                                 String clientId,
                                                                 String clientSecret,
                                                                 Map<String, List<String>> queryParams,
                                                                 List<BasicNameValuePair> formParams) {
      UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(tokenEndpoint);

      // Extra parameters go on the URL query, while client credentials go in the header and grant
      // data in the form body.
      for (final Map.Entry<String, List<String>> e : queryParams.entrySet()) {
         uriBuilder = uriBuilder.queryParam(e.getKey(), e.getValue());
      }

      final HttpPost post = new HttpPost(uriBuilder.toUriString());
      post.addHeader(AUTH_HEADER_NAME, createAuthHeader(clientId, clientSecret));

      final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8);
      post.setEntity(entity);

      // The proxy comes from global config; when none is set, the post keeps its default request
      // configuration.
      final URI proxyHost = Config.get().getHttpProxy();

      if (proxyHost != null) {
         post.setConfig(AsyncClientUtils.createRequestConfig(proxyHost));
      }

      try {
         return HttpResponseController.doPost(post, SslTrust.getTrustStore(), null)
            .thenApply(response -> {
               final HttpStatus status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());

               // HttpStatus.valueOf throws for a code it does not know. For example, 400 falls in
               // CLIENT_ERROR and fails the promise with the status line, while a 2xx reply goes
               // on to body parsing.
               if (status.series() == HttpStatus.Series.CLIENT_ERROR ||
                   status.series() == HttpStatus.Series.SERVER_ERROR)  {
                  throw new RuntimeException("Failed to execute token op: " + response.getStatusLine());
               }

               final byte[] content;

               try {
                  content = EntityUtils.toByteArray(response.getEntity());
               } catch (IOException e) {
                  throw new RuntimeException(e);
               }

               // EntityUtils.toByteArray returns null when the response has no entity.
               if (content == null) {
                  throw new RuntimeException("No content in response.");
               }

               try {
                  return SerializationUtil.fromByteArray(content, OAuth2TokenResponse.class);
               } catch (IOException e) {
                  throw new RuntimeException(e);
               }
            });
      } catch (Exception e) {
         return Promises.reject(e);
      }
   }

   public static Promise<SamlToken> exchangeJwtForSamlToken(
      LsppServiceEndpoint  vapiEp,
      SsoContext ssoContext,
      String jwtToken,
      String idToken) {
      return exchangeJwtForSamlToken(
         vapiEp,
         ssoContext.getSolutionUserTokenProvider(),
         jwtToken,
         idToken).thenApply(tokenInfo -> {
         // The returned access token is Base64-encoded SAML, decoded as UTF-8.
         final String decodedToken = new String(Base64.getDecoder().decode(tokenInfo.getAccessToken()),
            StandardCharsets.UTF_8);

         // Validation uses the SSO context's signing certificates and clock tolerance; a failed
         // check surfaces as InvalidTokenException.
         try {
            return DefaultTokenFactory.createToken(decodedToken,
               ssoContext.getSigningCerts(),
               ssoContext.getClockTolerance());
         } catch (InvalidTokenException e) {
            // Rethrown unchecked so the failure rejects the returned promise.
            throw Exceptions.getRuntimeException(e);
         }
      });
   }

   private static Promise<TokenExchangeTypes.Info> exchangeJwtForSamlToken(
      LsppServiceEndpoint  vapiEp,
      TokenProvider suTokenProvider,
      String jwtToken,
      String idToken) {
      final KeyStore sslStore;

      try {
         // The trust store holds only the certificates listed for the vapi endpoint; a failure
         // rejects before any service is created.
         sslStore = CertificateUtils.createTrustStore(vapiEp.getCertificates());
      } catch (Exception e) {
         return Promises.reject(e);
      }

      return exchangeJwtForSamlToken(
         vapiEp.url,
         sslStore,
         suTokenProvider,
         jwtToken,
         idToken);
   }

   private static Promise<TokenExchangeTypes.Info> exchangeJwtForSamlToken(
      URI vapiUrl,
      KeyStore vapiSslStore,
      TokenProvider suTokenProvider,
      String jwtToken,
      String idToken) {
      final int connectTimeout;
      final int socketTimeout;

      try {
         // Timeouts are read from global config and narrowed to int for the service constructor; a
         // config failure rejects before anything is opened.
         connectTimeout = (int)Config.get().getConnectTimeout();
         socketTimeout = (int)Config.get().getSocketTimeout();
      } catch (Exception exc) {
         return Promises.reject(exc);
      }

      // Disposed once the exchange completes, or when the security context cannot be created.
      @SuppressWarnings("resource")
      final VapiServiceImpl service =
         new VapiServiceImpl(vapiUrl, vapiSslStore, connectTimeout, socketTimeout);
      final TokenExchange tokenExchange = service.createStub(TokenExchange.class);
      // This promise is handed to exchange() as its async callback and is also returned to the
      // caller, so callers see the service's reply.
      final AsyncCallbackPromise<TokenExchangeTypes.Info> result = new AsyncCallbackPromise<>();

      // Safe to close the service once the operation has completed, successfully or not.
      result.materialize().onSuccess(info -> service.dispose());

      final TokenExchangeTypes.ExchangeSpec spec = new TokenExchangeTypes.ExchangeSpec();
      // The spec follows the OAuth2 token exchange grant: the JWT access token is the subject, the
      // ID token is the actor, and a SAML2 token is requested.
      spec.setGrantType("urn:ietf:params:oauth:grant-type:token-exchange");
      spec.setSubjectToken(jwtToken);
      spec.setSubjectTokenType("urn:ietf:params:oauth:token-type:access_token");
      spec.setActorToken(idToken);
      spec.setActorTokenType("urn:ietf:params:oauth:token-type:id_token");
      spec.setRequestedTokenType("urn:ietf:params:oauth:token-type:saml2");

      // If the solution-user security context cannot be created, onError disposes the service;
      // otherwise the context is wrapped in an ExecutionContext and the exchange is issued with
      // it.
      return suTokenProvider.createSecurityContext()
         .onError(exc -> service.dispose())
         .thenCompose(sc -> {
            final ExecutionContext ec = new ExecutionContext(sc);
            tokenExchange.exchange(spec, result, new InvocationConfig(ec));
            return result;
         });
   }
}
