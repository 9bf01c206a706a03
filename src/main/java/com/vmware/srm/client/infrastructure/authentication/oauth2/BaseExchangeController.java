/*
 * Handles the OAuth2 callback by chaining lazy HTTP processing stages, each a lambda whose stream
 * yields the next stage. The first stage fetches the configured strategy and lets it match the
 * request's state to stored login data. The next posts the authorization code for a token
 * response, and the one after trades the access and ID tokens for a SAML token. A final stage
 * calls a completion hook. One CompletionStageBuilder per request gathers the redirect or
 * remote-login data, the refresh token and the SAML token across these stages, and subclasses
 * supply the redirect URL and override the completion hook they support.
 */
package com.vmware.srm.client.infrastructure.authentication.oauth2;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseExchangeController extends BaseAsyncController {

   /**
    * Authorization code handed in by the subclass; it is read only when the code-for-token stage
    * runs.
    */
   private final String _authCode;
   private final Configurator _configurator;

   protected BaseExchangeController(HttpServletRequest request,
                                    HttpServletResponse response,
                                    String authCode,
                                    Configurator configurator) {
      super(request, response);
      _authCode = authCode;
      _configurator = configurator;
   }

   @Override
   protected HttpProcessStage createPipeline() {
      // The cast throws ClassCastException if the configurator holds a strategy of another type,
      // so later stages are never built.
      return () -> _configurator.getOAuth2Strategy()    // Promise
         .thenApply(OAuth2AuthenticationStrategy.class::cast)
         .thenCompose(strategy -> {
            Objects.requireNonNull(strategy, "strategy");

            // processRequest removes the stored state entry and calls one visitor method on the
            // builder, which records either the redirect path or the remote request id and
            // endpoint. An unknown state yields the rejected promise from processInvalidRequest.
            return strategy.processRequest(_request, new CompletionStageBuilder(strategy))
               .thenApply(stageBuilder -> getExchangeCodeForJwtToken(strategy, stageBuilder));
         })
         .toStream();
   }

   /**
    * The refresh token is stored in the builder before the SAML stage is created. A token response
    * without a refresh token makes setRefreshToken throw NullPointerException, so that stage is
    * never emitted.
    */
   private HttpProcessStage getExchangeCodeForJwtToken(OAuth2AuthenticationStrategy strategy,
                                                       CompletionStageBuilder completionStageBuilder) {
      return () -> OAuth2AuthenticationUtils.exchangeAuthCodeForJwtToken(
         _authCode,
         strategy.getTokenEndpoint(),
         strategy.getClientId(),
         strategy.getClientSecret(),
         getRedirectUrl(strategy),
         strategy.getQueryParams())          // com.vmware.dr.ui.tools.reactive.Promise<OAuth2TokenResponse>
         .toStream()
         .map(tokenResponse -> getExchangeJwtForSamlStage(
            strategy,
            tokenResponse.accessToken,
            tokenResponse.idToken,
            completionStageBuilder.setRefreshToken(tokenResponse.refreshToken)));
   }

   /**
    * The access token is sent as the subject and the ID token as the actor. Once the SAML token is
    * stored, build() turns the filled builder into the last stage.
    */
   private HttpProcessStage getExchangeJwtForSamlStage(OAuth2AuthenticationStrategy strategy,
                                                       String jwtToken,
                                                       String idToken,
                                                       CompletionStageBuilder completionStageBuilder) {
      return () -> OAuth2AuthenticationUtils.exchangeJwtForSamlToken(strategy.getVapiEndpoint(), strategy.getSsoContext(), jwtToken, idToken)
         .thenApply(samlToken -> completionStageBuilder.setSamlToken(samlToken).build())
         .toStream();
   }

   /**
    * @param strategy the OAuth2 strategy in use
    * @return expected redirect URL
    */
   protected abstract URI getRedirectUrl(OAuth2AuthenticationStrategy strategy);

   /**
    * Default hook that only rejects; a subclass must override it if it accepts local logins, or
    * every local login ends in UnsupportedOperationException.
    */
   protected Promise<Void> completeLoginRequestProcessing(OAuth2AuthenticationStrategy strategy,
                                                          String redirectPath,
                                                          SamlToken samlToken,
                                                          String refreshToken) {
      return Promises.reject(new UnsupportedOperationException("completeLoginRequestProcessing"));
   }

   /**
    * Same default rejection for remote logins; subclasses serving remote login requests must
    * override it.
    */
   protected Promise<Void> completeRemoteLoginRequestProcessing(OAuth2AuthenticationStrategy strategy,
                                                                String requestId,
                                                                String authResponseEndpoint,
                                                                SamlToken samlToken,
                                                                String refreshToken) {
      return Promises.reject(new UnsupportedOperationException("completeRemoteLoginRequestProcessing"));
   }

   /**
    * Implements the strategy's visitor so processRequest can fill it directly, and also acts as a
    * mutable accumulator. Its fields are written in pipeline order, relay data first, then the
    * refresh token, then the SAML token, and are read only by build().
    */
   private class CompletionStageBuilder implements OAuth2AuthenticationStrategy.LoginRequestVisitor<CompletionStageBuilder> {
      final OAuth2AuthenticationStrategy _strategy;
      SamlToken _samlToken;
      String _refreshToken;
      /**
       * Boxed flag set to false by setRedirectPath and to true by either remote setter. build()
       * unboxes it, so one visitor method must have run before build() is called.
       */
      Boolean _isRemoteLogin;
      String _redirectPath;
      String _authResponseEndpoint;
      String _requestId;

      private CompletionStageBuilder(OAuth2AuthenticationStrategy strategy) {
         _strategy = Objects.requireNonNull(strategy, "strategy");
      }

      CompletionStageBuilder setSamlToken(SamlToken samlToken) {
         _samlToken = Objects.requireNonNull(samlToken, "samlToken");
         return this;
      }

      CompletionStageBuilder setRefreshToken(String refreshToken) {
         _refreshToken = Objects.requireNonNull(refreshToken, "refreshToken");
         return this;
      }

      CompletionStageBuilder setRedirectPath(String redirectPath) {
         _redirectPath = Objects.requireNonNull(redirectPath, "redirectPath");
         _isRemoteLogin = false;
         return this;
      }

      CompletionStageBuilder setAuthResponseEndpoint(String authResponseEndpoint) {
         _authResponseEndpoint = Objects.requireNonNull(authResponseEndpoint, "authResponseEndpoint");
         _isRemoteLogin = true;
         return this;
      }

      CompletionStageBuilder setRequestId(String requestId) {
         _requestId = Objects.requireNonNull(requestId, "requestId");
         _isRemoteLogin = true;
         return this;
      }

      HttpProcessStage build() {
         // Picks the hook from the flag. For example, processLogin("/home") leaves the flag false,
         // so completeLoginRequestProcessing receives "/home" with the stored tokens. flatMap to
         // an empty stream means this stage emits no further stage, which ends the pipeline.
         return () -> (_isRemoteLogin
            ? completeRemoteLoginRequestProcessing(_strategy, _requestId, _authResponseEndpoint, _samlToken, _refreshToken)
            : completeLoginRequestProcessing(_strategy, _redirectPath, _samlToken, _refreshToken))
            .toStream()
            .flatMap(_void -> Streams.empty());
      }

      @Override
      public Promise<CompletionStageBuilder> processLogin(String redirectPath) {
         return Promises.resolve(setRedirectPath(redirectPath));
      }

      @Override
      public Promise<CompletionStageBuilder> processRemoteLogin(String requestId, String authResponseEndpoint) {
         // Both setters mark the login as remote, so their order does not matter; either null
         // argument throws NullPointerException.
         return Promises.resolve(setRequestId(requestId).setAuthResponseEndpoint(authResponseEndpoint));
      }

      @Override
      public Promise<CompletionStageBuilder> processInvalidRequest() {
         // A rejected promise here ends the pipeline before any token request is made.
         return Promises.reject(new IllegalArgumentException("Invalid request"));
      }
   }
}
