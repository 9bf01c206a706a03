package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code BaseAsyncController} class is used to build an asynchronous request pipeline
 * to perform the required logic of a servlet request.
 */
public abstract class BaseAsyncController {

   /**
    * <p>
    * A stage of the request processing pipeline. By pipeline here we understand request
    * processing stages that are executed sequentially: each stage produces the stages that
    * follow it. Note that in case of exception at any stage HTTP 500 is sent to the client.
    * When more fine grained error handling is needed it should be implemented inside of each
    * stage instead of providing "global" error handling here.
    * </p>
    */
   @FunctionalInterface
   public interface HttpProcessStage {

      /*
       * Returns the stages to be executed after this one; they are chained
       * via flatMap, so the pipeline runs as stages are added.
       */
      Stream<HttpProcessStage> process();
   }

   /**
    * Only logs async lifecycle events; completing the context and sending a response stay with
    * start.
    */
   private static final class ContextListener implements AsyncListener {

      private final String _path;

      ContextListener(final String path) {
         _path = path;
      }

      @Override
      public void onComplete(final AsyncEvent event) throws IOException {
         LOGGER.debug("Processing of request to '{}' completed", _path);
      }

      @Override
      public void onTimeout(final AsyncEvent event) throws IOException {
         LOGGER.error("Processing of request to '{}' timed out", _path);
      }

      @Override
      public void onError(final AsyncEvent event) throws IOException {
         LOGGER.error("Error occurred while processing of request to {}",
                      _path, event.getThrowable());
      }

      @Override
      public void onStartAsync(final AsyncEvent event) throws IOException {
         LOGGER.debug("Processing of request to '{}' started", _path);
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(BaseAsyncController.class);
   private static final long DEFAULT_RESPONSE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

   protected final HttpServletRequest _request;
   protected final HttpServletResponse _response;

   public BaseAsyncController(final HttpServletRequest request,
                              final HttpServletResponse response) {
      _request = request;
      _response = response;
   }

   /**
    * Encapsulates stage execution semantics.
    */
   private Stream<HttpProcessStage> buildPipeline(final HttpProcessStage stage) {
      // Each stage's returned stages are expanded in turn, depth first. An empty stream ends that
      // branch, and a stage that returns itself would recurse without end.
      return stage.process().flatMap(this::buildPipeline);
   }

   /**
    * Creates an instance of first pipeline stage to start the sequence.
    */
   private Stream<HttpProcessStage> buildPipeline() {

      HttpProcessStage initialStage;

      try {
         // Any Throwable from createPipeline becomes a rejected stream rather than an exception,
         // so start still sends 500 and completes the async context it already opened.
         initialStage = createPipeline();
      } catch (Throwable t) {
         LOGGER.warn("Failed to create initial stage for request '{}'",
                     HttpUtils.getPath(_request),
                     t);
         return Promises.<HttpProcessStage>reject(Exceptions.wrap(t)).toStream();
      }

      // The first stage goes through the same flatMap as every later stage.
      return Streams.just(initialStage).flatMap(this::buildPipeline);
   }

   public static void sendInternalServerError(final Exception error,
                                              final HttpServletResponse response) {
      try {
         // Only the status is sent; the error argument is not written to the client. An
         // IOException is logged, since the caller completes the context anyway.
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (IOException e) {
         LOGGER.error("Failed to send response to client.", e);
      }
   }

   /**
    * Creates pipeline start stages.
    *
    * @return first stage of pipeline execution.
    */
   protected abstract HttpProcessStage createPipeline();

   /**
    * Creates processing pipeline and starts it. The returned request will be processed asynchronously and thus
    * used in different thread. I.e. {@link HttpServletRequest} and {@link HttpServletResponse}
    * objects should not be used from another threads.
    *
    * @see HttpProcessStage
    */
   public Promise<Void> start() throws IOException {
      return start(DEFAULT_RESPONSE_TIMEOUT);
   }

   /**
    * Creates processing pipeline and starts it. The returned request will be processed asynchronously and thus
    * used in different thread. I.e. {@link HttpServletRequest} and {@link HttpServletResponse}
    * objects should not be used from another threads.
    *
    * @see HttpProcessStage
    */
   public final Promise<Void> start(final long timeout) throws IOException {

      // Async mode must be started before the pipeline runs, so the response stays open after the
      // container thread returns.
      final AsyncContext context = _request.startAsync();

      // Timeout is in milliseconds; the default is 60000 (one minute).
      context.setTimeout(timeout);

      // The path is computed once here and reused by the listener and the error log.
      final String path = HttpUtils.getPath(_request);

      context.addListener(new ContextListener(path));

      // Waits for every stage to finish. On success the context is completed. On error it logs,
      // sends 500 and completes the context in finally, so the context is completed even if
      // sending the error throws. thenApply maps the result to null for Promise<Void>.
      return buildPipeline().collect()
                            .onSuccess((v) -> context.complete())
                            .onError(
                               (e) -> {
                                  LOGGER.warn("Request for path '{}' failed.", path, e);
                                  try {
                                     sendInternalServerError(e, _response);
                                  } finally {
                                     context.complete();
                                  }
                               })
                            .thenApply((v) -> null);
   }
}
