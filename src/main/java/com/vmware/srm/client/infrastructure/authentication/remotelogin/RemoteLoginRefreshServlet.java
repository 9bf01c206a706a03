/*
 * Refreshes a remote-login session: a POST carrying a signed refresh token gets back a new SAML
 * token and a new signed refresh token as a JSON body. doPost rejects the request with 400 unless
 * the refresh_token parameter is present and its signature verifies, then hands the unwrapped
 * token to an async controller. The controller runs a chain of stages, each returning a stream of
 * the next: look up the OAuth2 strategy, redeem the refresh token at the token endpoint, exchange
 * the resulting JWTs for a SAML token, then serialize and write the result. The write listener
 * created in the constructor is shared by the pipeline setup and the final write stage.
 */
package com.vmware.srm.client.infrastructure.authentication.remotelogin;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.authentication.oauth2.OAuth2AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.authentication.oauth2.OAuth2AuthenticationUtils;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.http.WriteListenerPromise;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.sso.external.RefreshTokenResponse;
import com.vmware.srm.client.topology.impl.sso.external.jwt.JwtUtils;
import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLoginRefreshServlet extends HttpServlet {

   /**
    * Holds the one refresh token being redeemed and the listener that writes the response body
    * without blocking.
    */
   private static class RemoteLoginRefreshController extends BaseAsyncController {

      /**
       * Getting the output stream can fail with a checked exception, so it is rethrown unchecked
       * and construction fails before any stage runs.
       */
      public RemoteLoginRefreshController(HttpServletRequest request, HttpServletResponse response,
            Configurator configurator, String refreshToken) {
         super(request, response);
         ServletOutputStream outputStream;
         try {
            outputStream = response.getOutputStream();
         } catch (Exception e) {
            throw Exceptions.getRuntimeException(e);
         }
         _writeListener = new WriteListenerPromise(outputStream);
         _configurator = configurator;
         _refreshToken = refreshToken;
      }

      @Override
      protected HttpProcessStage createPipeline() {

         setResponseHeaders();

         ServletOutputStream outputStream;
         try {
            outputStream = _response.getOutputStream();
         } catch (Exception e) {
            throw Exceptions.getRuntimeException(e);
         }

         // The same listener instance receives the serialized body later in sendResult, so it must
         // be registered here before that stage runs.
         outputStream.setWriteListener(_writeListener);

         // Only the first stage is returned; each stage's result yields the following one.
         return this::getStrategy;
      }

      /**
       * The cast throws ClassCastException if the configured strategy is not OAuth2; a null
       * strategy passes the cast and is stopped by requireNonNull with the message "strategy".
       */
      Stream<HttpProcessStage> getStrategy() {

         return _configurator.getOAuth2Strategy()
            .thenApply(OAuth2AuthenticationStrategy.class::cast)
            .thenApply((strategy) -> Objects.requireNonNull(strategy, "strategy"))
            .<HttpProcessStage>thenApply((strategy) -> () -> getNewRefreshToken(strategy))
            .toStream();
      }

      /**
       * The refresh token from the request is sent with the strategy's client credentials and
       * query parameters; the response's access and ID tokens feed the next stage.
       */
      Stream<HttpProcessStage> getNewRefreshToken(OAuth2AuthenticationStrategy strategy) {

         return OAuth2AuthenticationUtils.refreshJwtToken(strategy.getTokenEndpoint(),
               strategy.getClientId(), strategy.getClientSecret(), _refreshToken,
               strategy.getQueryParams())
            .<HttpProcessStage>thenApply((tokenResponse) -> () -> exchangeToken(strategy, tokenResponse))
            .toStream();
      }

      /**
       * The refresh token returned by the endpoint is carried past the SAML exchange so sendResult
       * can hand it back to the caller.
       */
      Stream<HttpProcessStage> exchangeToken(OAuth2AuthenticationStrategy strategy,
            OAuth2AuthenticationUtils.OAuth2TokenResponse tokenResponse) {

         return OAuth2AuthenticationUtils.exchangeJwtForSamlToken(strategy.getVapiEndpoint(),
               strategy.getSsoContext(), tokenResponse.accessToken, tokenResponse.idToken)
            .<HttpProcessStage>thenApply((samlToken) -> () -> sendResult(samlToken, tokenResponse.refreshToken))
            .toStream();

      }

      Stream<HttpProcessStage> sendResult(SamlToken samlToken, String refreshToken) {

         // The interval is configured in seconds; for example 3600 becomes 3,600,000 ms, so the
         // new token expires one hour after this call.
         long expiresIn = TimeUnit.SECONDS.toMillis(Config.get().getExtRemoteLoginRefreshInt());
         refreshToken =
            JwtUtils.createJwtToken(refreshToken, new Date(System.currentTimeMillis() + expiresIn));

         RefreshTokenResponse refreshResponse = new RefreshTokenResponse();
         refreshResponse.setSamlTokenAsXml(samlToken.toXml());
         refreshResponse.setRefreshToken(refreshToken);

         byte[] byteArray;
         try {
            byteArray = SerializationUtil.toByteArray(refreshResponse);
         } catch (Exception exc) {
            LOGGER.warn("Failed to serialize response.", exc);
            // A serialization failure fails the pipeline through a rejected stream instead of a
            // thrown exception.
            return Promises.<HttpProcessStage> reject(exc).toStream();
         }

         // Once the bytes are handed to the listener and its promise completes, an empty stream
         // ends the pipeline with no further stage.
         return _writeListener.setInputBuffer(byteArray)
            .toStream()
            .flatMap((unused) -> Streams.<HttpProcessStage> empty());
      }

      private void setResponseHeaders() {

         _response.setHeader("Content-type", "application/json");
         _response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
      }

      private final Configurator _configurator;
      private final String _refreshToken;
      private final WriteListenerPromise _writeListener;
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {

      // The parameter holds a signed JWT wrapping the real refresh token and its expiry;
      // verifySignature returns the inner token or throws.
      String refreshTokenAndExpTime = request.getParameter("refresh_token");
      if (StringUtils.isEmpty(refreshTokenAndExpTime)) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      String refreshToken;
      try {
         refreshToken = JwtUtils.verifySignature(refreshTokenAndExpTime);
      } catch (Exception exc) {
         LOGGER.warn("Token verification failed.", exc);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      Configurator configurator = InitFilter.getConfigurator(request);
      BaseAsyncController controller =
         new RemoteLoginRefreshController(request, response, configurator, refreshToken);
      // The controller runs asynchronously, bounded by the configured response timeout.
      controller.start(Config.get().getResponseTimeout());
   }

   private static final Logger LOGGER =
      LoggerFactory.getLogger(RemoteLoginRefreshServlet.class);

   private static final String MIME_TYPE_JSON = "application/json";

}
