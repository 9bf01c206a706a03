/*
 * Base for servlet handlers that run fully asynchronously. start switches the request to async
 * mode and, when an input class is set, reads and validates a JSON body. It also obtains a
 * subclass-supplied context, combines body and context in getResponseValue, and hands the
 * serialized outcome to a non-blocking writer. Ordinary computation failures go back as an error
 * response body, while protocol and context failures end in HTTP 500. The controller is also the
 * async listener and only logs those events; the async context is completed however the chain
 * ends.
 */
package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrClientProtocolException;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrResponse;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrResponseImpl;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncController<T extends DrRequestContext<?>> implements AsyncListener {
   /**
    * start rethrows this type unwrapped, so a context failure ends in HTTP 500 rather than in an
    * error response body.
    */
   public static class ContextFailedException extends RuntimeException {
      public ContextFailedException(Exception cause) {
         super(cause);
      }
   }

   private static final String MIME_TYPE_JSON = "application/json";

   private static final Logger LOGGER = LoggerFactory.getLogger(AsyncController.class);

   /**
    * Default timeout of <b>60</b> seconds.
    */
   private static final long DEFAULT_RESPONSE_TIMEOUT = 60000;

   /**
    * An already-resolved null promise serves as input when no body is expected. It is kept raw so
    * getEmptyInput can return it as any Promise<T>.
    */
   private static final Promise EMPTY_INPUT = Promises.resolve(null);

   protected final HttpServletRequest _request;
   protected final HttpServletResponse _response;
   private final String _path;
   private final Class<? extends DrData> _inputClass;

   @SuppressWarnings("unchecked")
   private static <T> Promise<T> getEmptyInput() {
      return EMPTY_INPUT;
   }

   /**
    * Stores the request, the response and the expected input data class.
    *
    * @param inputClass
    *           Input data class.
    */
   public AsyncController(HttpServletRequest request, HttpServletResponse response, Class<? extends DrData> inputClass) {
      _request = request;
      _response = response;
      _inputClass = inputClass;
      // The path is computed once and used only in the listener log messages.
      _path = HttpUtils.getPath(_request);
   }

   /**
    * Response is already commited. Log.
    */
   @Override
   public void onComplete(AsyncEvent event) {
      LOGGER.debug("Processing of request to '{}' completed", _path);
   }

   /**
    * Response timed out. Log.
    */
   @Override
   public void onTimeout(AsyncEvent event) {
      LOGGER.error("Processing of request to '{}' timed out", _path);
   }

   /**
    * If this happens during processing response, nothing can be done. Log.
    */
   @Override
   public void onError(AsyncEvent event) {
      LOGGER.error("Error occured while processing of request to {}", _path, event.getThrowable());
   }

   /**
    * Processing started. Log.
    */
   @Override
   public void onStartAsync(AsyncEvent event) {
      LOGGER.debug("Processing of request to '{}' started", _path);
   }

   /**
    * Starts asynchronous processing of the request with the default timeout.
    *
    * @return Promise resolved once the async context is completed.
    */
   public Promise<Void> start() {
      // AsyncContext.setTimeout takes milliseconds, so the default is 60000 ms.
      return start(DEFAULT_RESPONSE_TIMEOUT);
   }


   /**
    * Starts asynchronous processing of the request: reads the input, obtains the context, computes the response
    * and writes it to the client.
    *
    * @param timeout Request timeout.
    * @return Promise resolved once the async context is completed.
    */
   public Promise<Void> start(long timeout) {
      // Headers are set first, while the response is still uncommitted.
      setResponseHeaders();

      // The Servlet API allows setReadListener and setWriteListener only in async mode, so
      // startAsync must come first. Adding this as listener routes timeout, error and completion
      // events to the log methods above.
      final AsyncContext context = _request.startAsync();
      context.setTimeout(timeout);
      context.addListener(this);

      // A null input class means no body is read and getResponseValue receives null data.
      Promise<DrData> input = _inputClass == null
                              ? AsyncController.<DrData>getEmptyInput()
                              : getInputData(Config.get().getMaxRequestSize());

      final ServletOutputStream outputStream;
      try {
         outputStream = _response.getOutputStream();
      }
      catch (Exception e) {
         // Without an output stream nothing can be written, so the async context is completed at
         // once and the caller gets a protocol error.
         LOGGER.error("Failed to get output stream", e);
         context.complete();

         return Promises.reject(new DrClientProtocolException("Unable to get output stream", e));
      }

      WriteListenerPromise writePromise = new WriteListenerPromise(outputStream);
      outputStream.setWriteListener(writePromise);

      // Running getContext as a step of a resolved promise lets an exception it throws become a
      // failed promise, like those thrown inside the thenApply steps below.
      Promise<? extends T> requestContext = Promises.resolve(this).thenCompose(AsyncController::getContext);

      Promise<DrData> inputAndContext =
            input.thenCombineCompose(requestContext, (inputDataResult, requestContextValue) -> getResponseValue(inputDataResult, requestContextValue));

      return inputAndContext.materialize()
                            .thenApply(
                                  (PromiseResult<DrData> promiseResult) -> {
                                     // Success and ordinary failures both become a DrResponse, so
                                     // a computation error reaches the client through the normal
                                     // write path.
                                     if (promiseResult.isSuccessful()) {
                                        return DrResponseImpl.create(promiseResult.getResult());
                                     }

                                     Exception exc = promiseResult.getError();

                                     // Protocol and context errors are rethrown instead, which
                                     // fails the chain so the onError step sends HTTP 500.
                                     if (exc instanceof DrClientProtocolException) {
                                        throw (DrClientProtocolException)exc;
                                     }

                                     if (exc instanceof ContextFailedException) {
                                        throw (ContextFailedException)exc;
                                     }

                                     return DrResponseImpl.create(exc);
                                  })
                            .thenApply(this::processResult)
                            .onError(exc -> sendInternalServerError(exc, _response))
                            .thenCompose(writePromise::setInputBuffer)
                            .materialize()
                            .thenApply(
                                  promiseResult -> {
                                     // The last materialize turns any outcome into a result, so
                                     // the async context is completed after success, a 500 or a
                                     // failed write alike.
                                     context.complete();

                                     return null;
                                  });
   }

   /**
    * Override to get context.
    */
   protected abstract Promise<? extends T> getContext();

   /**
    * Override to obtain actual result.
    *
    * @param inputData DrData obtained from request. `null` if no Data is expected.
    * @param requestContext Optional context object.
    *
    * @return Result object
    */
   protected abstract Promise<? extends DrData> getResponseValue(DrData inputData, T requestContext);

   private void setResponseHeaders() {
      _response.setHeader("Content-type", MIME_TYPE_JSON);
      _response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
   }

   /**
    * A parse failure is logged and rethrown as a protocol error, which start answers with HTTP
    * 500. An exception from validate that is not a protocol error ends up as an error response
    * body instead.
    */
   protected DrData processInput(byte[] content) {
      DrData data;

      // 1. convert input to Java object
      try {
         data = SerializationUtil.fromByteArray(content, _inputClass);
      }
      catch (Exception e) {
         LOGGER.error("Parsing request input failed.", e);

         throw new DrClientProtocolException("Unable to parse request input.", e);
      }
      // 2. validate
      data.validate();

      return data;
   }

   /**
    * Obtain request body, validate for MIME type, verify size.
    *
    * @param maxRequestSize Request size limit.
    * @return Input data container promise.
    */
   private Promise<DrData> getInputData(int maxRequestSize) {
      // The content type must match exactly, so a header such as application/json; charset=UTF-8
      // is rejected as a protocol error.
      if (!MIME_TYPE_JSON.equals(_request.getContentType())) {
         String msg = String.format("Invalid content type '%s'.", _request.getContentType());

         return Promises.reject(new DrClientProtocolException(msg));
      }

      ServletInputStream inputStream;

      try {
         inputStream = _request.getInputStream();
      }
      catch (IOException e) {
         return Promises.reject(new DrClientProtocolException("Unable to get input stream", e));
      }

      ReadListenerPromise readListener = new ReadListenerPromise(inputStream, maxRequestSize);
      inputStream.setReadListener(readListener);

      return readListener.materialize().thenApply(pr -> {
         // Any read failure, including one from the size limit given to the listener, is rewrapped
         // as a protocol error.
         if (!pr.isSuccessful()) {
            throw new DrClientProtocolException(pr.getError());
         } else {
            return processInput(pr.getResult());
         }
      });
   }

   /**
    * A serialization failure becomes a protocol error, so the onError step in start answers with
    * HTTP 500.
    */
   private byte[] processResult(DrResponse result) {
      byte[] body;

      try {
         body = SerializationUtil.toByteArray(result);
      }
      catch (Exception e) {
         LOGGER.error("Response serialization failed.", e);

         throw new DrClientProtocolException("Unable to serialize response.", e);
      }

      return body;
   }

   /**
    * If sendError itself fails, the error is only logged because no other channel to the client
    * remains.
    */
   protected void sendInternalServerError(Exception exc, HttpServletResponse response) {
      Promises.resolve(exc).onSuccess(err -> LOGGER.error("Request processing for '{}' failed.", _request, err));

      try {
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (IOException e1) {
         LOGGER.error("Failed to send response to client.", e1);
      }
   }
}
