/*
 * Sends single GET or POST requests through an Apache asynchronous HTTP client, which is created
 * for each call from the given key store and thumbprint verifier. The response comes back either
 * as a promise or by being fed to a caller-supplied consumer. Each public method builds the
 * request and the client, then hands both to a doRequest overload. That overload starts the
 * client, executes the request and queues the client's close once the call settles. If starting or
 * executing throws a RuntimeException, the client is closed at once and the exception rethrown, so
 * no client is left running.
 */
package com.vmware.srm.client.infrastructure.http.io;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.srm.client.infrastructure.http.AsyncHttpResponseConsumer;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.CancellationException;

import org.apache.commons.lang.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseController {
   private static final Logger LOGGER = LoggerFactory.getLogger(HttpResponseController.class);

   /**
    * Adapts the client's FutureCallback to a promise: a completed call sets the result, a failure
    * sets the exception, and a cancellation becomes a CancellationException error.
    */
   static final class HttpResponsePromise<T> extends PromiseImpl<T>
      implements FutureCallback<T> {

      @Override
      public void cancelled() {
         setError(new CancellationException());
      }

      @Override
      public void completed(final T result) {
         setResult(result);
      }

      @Override
      public void failed(final Exception exc) {
         setError(exc);
      }

   }

   public static Promise<HttpResponse> doGet(final URI url,
                                             final KeyStore sslStore,
                                             final ThumbprintVerifier verifier) {

      Validate.notNull(url, "url");

      // This variant adds no headers and passes no timeouts to createClient, and it does not check
      // sslStore or verifier itself.
      final HttpGet request = new HttpGet(url);

      // Create HTTP client
      final CloseableHttpAsyncClient http = AsyncClientUtils.createClient(sslStore,
                                                                        verifier);

      // Execute request
      return doRequest(request, http);
   }

   /**
    * Streaming variant: it returns nothing, so the caller sees the response only through
    * responseConsumer.
    */
   public static void doGet(final URI url,
                            final KeyStore sslStore,
                            final ThumbprintVerifier verifier,
                            final BasicHeader header,
                            final AsyncHttpResponseConsumer responseConsumer,
                            final long socketTimeout) {

      Validate.notNull(url, "url");
      Validate.notNull(sslStore, "sslStore");
      Validate.notNull(verifier, "verifier");
      Validate.notNull(responseConsumer, "responseConsumer");

      final HttpGet request = new HttpGet(url);
      request.setHeader(header);

      // Create HTTP client
      final CloseableHttpAsyncClient http = AsyncClientUtils.createClient(sslStore,
              verifier,
              (int) Config.get().getConnectTimeout(),
              (int) socketTimeout);
      // The client above narrows the configured connect timeout and socketTimeout from long to
      // int, so both values must fit in the int range.
      LOGGER.debug("Sending request " + request.getRequestLine());

      doRequest(request, http, responseConsumer);
   }

   /**
    * The caller builds the HttpPost itself, and none of the arguments is checked here before the
    * client is created.
    */
   public static Promise<HttpResponse> doPost(final HttpPost post,
                                              final KeyStore sslStore,
                                              final ThumbprintVerifier verifier) {

      // Create HTTP client
      final CloseableHttpAsyncClient http = AsyncClientUtils.createClient(sslStore,
                                                                        verifier);

      // Execute request
      return doRequest(post, http);
   }

   private static Promise<HttpResponse> doRequest(final HttpUriRequest request,
                                                  final CloseableHttpAsyncClient http) {
      // Only a RuntimeException is caught, and start must come before execute, because execute
      // hands the request to the running client.
      try {
         // Start processing requests
         http.start();

         // Request execution pipeline
         final HttpResponsePromise<HttpResponse> result =
            new HttpResponsePromise<>();

         // Initiate request execution
         http.execute(request, result);

         // Register HTTP client disposal, on another thread: the promise may settle on the
         // client's own I/O reactor thread, which close() joins.
         result.materialize().onSuccess((final PromiseResult<HttpResponse> r) ->
               ExecutorUtils.getExecutor().execute(() -> {
            // An IOException from close is ignored, since the promise has already settled and
            // there is no caller left to tell.
            try {
               http.close();
            } catch (IOException e2) {
            }
         }));

         // Returned before any response arrives; the client stays open until the call settles.
         return result;

      } catch (final RuntimeException ex) {

         try {
            http.close();
         } catch (IOException e) {
         }

         // The original exception reaches the caller after the client is closed, so no promise is
         // returned in this case.
         throw ex;
      }
   }

   /**
    * Like the other doRequest, but the response body is fed to the consumer, and the internal Void
    * promise is used only to know when cleanup can run.
    */
   private static void doRequest(final HttpUriRequest request,
                                 final CloseableHttpAsyncClient http,
                                 final AsyncHttpResponseConsumer responseConsumer) {
      try {

         // Start processing streams
         http.start();

         // Promise for future result
         final HttpResponsePromise<Void> result = new HttpResponsePromise<>();

         // Issue request
         final HttpAsyncRequestProducer producer = HttpAsyncMethods.create(request);

         // The producer sends the request and the consumer handles the response, while result only
         // records completion, failure or cancellation.
         http.execute(producer,
                      responseConsumer,
                      result);

         // Register HTTP client disposal, on another thread as above
         result.materialize().onSuccess((final PromiseResult<Void> r) ->
               ExecutorUtils.getExecutor().execute(() -> {

            try {
               http.close();
            } catch (IOException e2) {
            }

            // The request producer is closed after the client, and each close has its own try, so
            // a failing client close does not skip it.
            try {
               producer.close();
            } catch (IOException e2) {
            }
         }));

      } catch (final RuntimeException ex) {

         // Cleanup on a failed start or execute matches the first doRequest: close the client,
         // then rethrow.
         try {
            http.close();
         } catch (IOException e) {
         }

         throw ex;
      }
   }
}
