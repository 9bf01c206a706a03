/*
 * Answers a GET with a JSON RemoteLoginQueryData that says whether remote login is supported. When
 * the configuration flag is off, false is serialized and written synchronously. Otherwise a
 * RemoteLoginQueryController asks the OAuth2 strategy's remote login verifier and writes the
 * answer through a non-blocking WriteListenerPromise. The controller's single stage ends in an
 * empty stream once the write promise has been composed.
 */
package com.vmware.srm.client.infrastructure.authentication.remotelogin;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.authentication.data.RemoteLoginQueryData;
import com.vmware.srm.client.infrastructure.authentication.oauth2.OAuth2AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.http.WriteListenerPromise;
import com.vmware.srm.client.infrastructure.init.InitFilter;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLoginQueryServlet extends HttpServlet {
   private class RemoteLoginQueryController extends BaseAsyncController {
      private final Configurator _configurator;

      public RemoteLoginQueryController(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Configurator configurator) {
         super(request, response);
         _configurator = Objects.requireNonNull(configurator, "Configurator is null");
      }

      /**
       * The headers are set before the output stream is taken and the write listener is
       * registered, since the body is written through that listener. A failure to get the stream
       * is rethrown unchecked while the pipeline is being built.
       */
      @Override
      protected HttpProcessStage createPipeline() {
         setResponseHeaders();
         ServletOutputStream outputStream;
         try {
            outputStream = _response.getOutputStream();
         } catch (Exception e) {
            throw Exceptions.getRuntimeException(e);
         }
         WriteListenerPromise writeListener = new WriteListenerPromise(outputStream);
         outputStream.setWriteListener(writeListener);

         // The support check and the write are chained, so the result is written only after the
         // verifier answers; an error from either step is logged by onError.
         return () -> getServerSupportsRemoteLogin()
                                 .thenCompose(serverSupported -> sendResult(serverSupported, writeListener))
                                 .onError(exc -> LOGGER.warn("Unable to determine server support.", exc))
                                 .toStream()
                                 .flatMap(unused -> Streams.empty());
      }

      /**
       * The strategy is cast to OAuth2AuthenticationStrategy, so any other type fails with
       * ClassCastException, and a null strategy fails requireNonNull.
       */
      Promise<Boolean> getServerSupportsRemoteLogin() {
         return _configurator.getOAuth2Strategy()
            .thenApply(OAuth2AuthenticationStrategy.class::cast)
            .thenCompose(strategy -> {
               Objects.requireNonNull(strategy, "OAuth2 strategy is null");
               return strategy.getRemoteLoginVerifier().isSupported();
            });
      }

      /**
       * A serialization failure is logged and returned as a rejected promise; otherwise the bytes
       * are handed to the listener, whose promise is returned.
       */
      Promise<Void> sendResult(boolean serverSupported,
                               WriteListenerPromise writeListener) {
         byte[] data;
         try {
            data = serializeResponse(serverSupported);
         } catch (IOException ioExc) {
            LOGGER.error("Unable to serialize response.", ioExc);
            return Promises.reject(ioExc);
         }

         return writeListener.setInputBuffer(data);
      }

      private void setResponseHeaders() {
         _response.setHeader("Content-type", MIME_TYPE_JSON);
         _response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(RemoteLoginQueryServlet.class);

   private static final String MIME_TYPE_JSON = "application/json";

   /**
    * The flag is read once, when the servlet instance is created.
    */
   private final boolean _remoteLoginConfigEnabled = Config.get().getExtRemoteLoginEnabled();


   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

      // Remote login is disabled by configuration, so "not supported" is written directly without
      // starting a controller.
      if (!_remoteLoginConfigEnabled) {
         byte[] data = serializeResponse(false);
         IOUtils.writeChunked(data, response.getOutputStream());
         response.flushBuffer();
         return;
      }

      Configurator configurator = InitFilter.getConfigurator(request);
      BaseAsyncController controller = new RemoteLoginQueryController(request, response, configurator);
      controller.start(Config.get().getResponseTimeout());
   }

   /**
    * Shared by both the disabled path and the controller path, so both produce the same JSON
    * shape.
    */
   private byte[] serializeResponse(boolean supported) throws IOException {
      RemoteLoginQueryData queryData = new RemoteLoginQueryData();
      queryData.setSupported(supported);
      return SerializationUtil.toByteArray(queryData);
   }
}
