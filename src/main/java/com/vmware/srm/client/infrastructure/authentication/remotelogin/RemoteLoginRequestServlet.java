/*
 * Starts a remote login for an external caller identified by a request id. doGet refuses with 403
 * when remote login is disabled in configuration and with 400 when the requestid parameter is
 * missing or empty; otherwise it starts an async controller. The controller first asks the OAuth2
 * strategy's remote-login verifier to check the id, which yields the spec holding the endpoint the
 * final answer must go to, then passes that endpoint to the strategy to begin the login.
 */
package com.vmware.srm.client.infrastructure.authentication.remotelogin;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.authentication.oauth2.OAuth2AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.infrastructure.oauth2.remotelogin.RemoteLoginRequestVerifier;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLoginRequestServlet extends HttpServlet {

   private static class RemoteLoginRequestController extends BaseAsyncController {

      public RemoteLoginRequestController(HttpServletRequest request, HttpServletResponse response,
            Configurator configurator, String requestId) {
         super(request, response);
         _configurator = configurator;
         _requestId = requestId;
      }

      @Override
      protected HttpProcessStage createPipeline() {
         return this::verifyRequest;
      }

      /**
       * thenCompose is used because verification is itself asynchronous; its spec is captured in
       * the next stage together with the strategy.
       */
      Stream<HttpProcessStage> verifyRequest() {
         return _configurator.getOAuth2Strategy()
            .thenApply(OAuth2AuthenticationStrategy.class::cast)
            .thenCompose((strategy) -> {
               // The cast lets null through, so this check turns a missing strategy into a
               // NullPointerException with a readable message.
               Objects.requireNonNull(strategy, "OAuth2 strategy is null");
               return strategy.getRemoteLoginVerifier()
                  .verify(_requestId)
                  .<HttpProcessStage>thenApply((spec) -> () -> completeRequest(strategy, spec));
            })
            .toStream();
      }

      Stream<HttpProcessStage> completeRequest(OAuth2AuthenticationStrategy strategy,
            RemoteLoginRequestVerifier.RequestSpec spec) {

         // A synchronous exception from startRemoteLogin is converted to a rejected promise so
         // both kinds of failure reach the pipeline the same way.
         Promise<Void> result;
         try {
            result = strategy.startRemoteLogin(_request, _response, _requestId,
               spec.authResponseEndpoint);
         } catch (Exception exc) {
            LOGGER.warn("Failed to start remote login for {}", _requestId, exc);
            result = Promises.reject(exc);
         }

         // When the login start completes, an empty stream ends the pipeline.
         return result.toStream().flatMap((unused) -> Streams.<HttpProcessStage> empty());
      }

      private final Configurator _configurator;
      private final String _requestId;
   }


   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws IOException {

      // The flag is read once, when the servlet instance is created, so a configuration change is
      // not seen by an existing instance.
      if (!_remoteLoginEnabled) {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }

      String requestId = request.getParameter(REQ_ID_PARAM);
      if (StringUtils.isEmpty(requestId)) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      LOGGER.info("Received requestid {}", requestId);

      Configurator configurator = InitFilter.getConfigurator(request);
      BaseAsyncController controller =
         new RemoteLoginRequestController(request, response, configurator, requestId);
      controller.start(Config.get().getResponseTimeout());
   }

   private static final Logger LOGGER =
      LoggerFactory.getLogger(RemoteLoginRequestServlet.class);

   public static final String REQ_ID_PARAM = "requestid";

   /**
    * Evaluated at construction through the Config singleton, not per request.
    */
   private final boolean _remoteLoginEnabled =
      Config.get().getExtRemoteLoginEnabled();
}
