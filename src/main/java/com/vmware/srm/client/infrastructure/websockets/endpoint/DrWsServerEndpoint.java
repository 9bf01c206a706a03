/*
 * Serves a WebSocket endpoint over which an authenticated HTTP session sends text requests and
 * gets back serialized binary responses. onOpen accepts only a secure socket that has a valid,
 * authenticated HTTP session, and then attaches a DrWsMessageHandler holding the per-session
 * state. Each request carries a sequence number. The handler looks up a request handler by path,
 * subscribes to its result stream, and sends each item, then a final response marked last, through
 * a scheduler that sends one message at a time. A ControlStream per sequence signals Start and
 * Stop. A stop request, the end of the stream, an error or closing the socket stops it. Session
 * faults close the socket, and other errors go back as fault responses.
 */
package com.vmware.srm.client.infrastructure.websockets.endpoint;

import static com.vmware.srm.client.infrastructure.websockets.DrWsConstants.WS_HTTP_SESSION_KEY;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.impl.CachingStream;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.L10NHelper;
import com.vmware.dr.ui.tools.utilities.OpIdAccessor;
import com.vmware.srm.client.infrastructure.authentication.SessionWrapper;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrClientProtocolException;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.DrWsRequestHandler;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.lookup.DrWsHandlerLookup;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.protocol.data.DrWsRequest;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.protocol.data.DrWsResponse;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves every session, so per-session state lives in the DrWsMessageHandler added in
 * onOpen.
 */
public class DrWsServerEndpoint extends Endpoint {

   /**
    * Marks failures of the socket itself, such as a failed send or serialization; handleError
    * closes the session on these instead of sending a fault response.
    */
   public static class DrWsSessionFault extends RuntimeException {
      DrWsSessionFault(String msg, Throwable cause) {
         super(msg, cause);
      }

      DrWsSessionFault(Throwable cause) {
         this(cause.getLocalizedMessage(), cause);
      }
   }

   /**
    * Holds the 'callbacks' from 'sendBinary'.
    */
   private static class SendPromise extends PromiseImpl<Void> implements SendHandler {
      /**
       * Completes with null on success, or with a DrWsSessionFault that wraps the send exception.
       */
      @Override
      public void onResult(SendResult result) {
         if (result.isOK()) {
            setResult(null);
         } else {
            setError(new DrWsSessionFault(result.getException()));
         }
      }
   }

   /**
    * Schedules new send operations to be executed
    * after the current running operation completes.
    */
   private static class AsyncScheduler {
      private final RemoteEndpoint.Async _async;
      /**
       * Tail of the send queue, holding the promise of the most recent send. It starts out
       * resolved so the first send goes out at once.
       */
      private final AtomicReference<Promise<Void>> _queueRef =
         new AtomicReference<>(Promises.resolve(null));

      private AsyncScheduler(RemoteEndpoint.Async async) {
         _async = async;
      }

      /**
       * Chains each send behind the previous one. Example: for sends A then B, B's next replaces
       * A's next in the reference, and B's sendBinary runs only after A's promise succeeds. If A
       * fails, its error is passed to B's next, so B and every later send fail with it. The
       * returned promise settles with this send's outcome.
       */
      Promise<Void> send(byte[] data, String requestPath) {
         PromiseImpl<Void> next = new PromiseImpl<>();
         Promise<Void> current = _queueRef.getAndSet(next);
         // Without this line a failed predecessor would never run the compose function, and next
         // would stay unsettled, leaving the queue stuck behind it.
         current.onError(next::setError);
         return current.thenCompose(ignore -> {
            SendPromise sp = new SendPromise();
            // The asynchronous send outcome completes 'next'; synchronous failures are caught below.
            sp.onError(next::setError).onSuccess(next::setResult);
            try {
               _async.sendBinary(ByteBuffer.wrap(data), sp);
            } catch (Exception exc) {
               LOGGER.warn("Failed to send response for '{}'.", requestPath, exc);
               next.setError(new DrWsSessionFault(exc));
            }

            return next;
         });
      }
   }

   /**
    * Signals Start and Stop to one request handler. Once Stop is published it reports complete,
    * even before publishComplete runs, which lets the result subscriber tell a stop apart from a
    * normal end.
    */
   private static class ControlStream
      extends CachingStream<DrWsRequestHandler.Signal> {

      private final AtomicBoolean _stoppedRef = new AtomicBoolean(false);

      @Override
      public void publishNext(DrWsRequestHandler.Signal item) {
         _stoppedRef.set(item == DrWsRequestHandler.Signal.Stop);
         super.publishNext(item);
      }

      @Override
      public boolean isComplete() {
         return _stoppedRef.get() || super.isComplete();
      }

      void start() {
         publishNext(DrWsRequestHandler.Signal.Start);
      }

      /**
       * Publishes Stop first, which sets the stopped flag, and then completes the stream.
       */
      void stop() {
         publishNext(DrWsRequestHandler.Signal.Stop);
         publishComplete();
      }
   }

   /**
    * Per-session state: the socket, the topology, the locale, the send queue and the open requests
    * keyed by sequence.
    */
   private static class DrWsMessageHandler implements MessageHandler.Whole<String> {
      private final Session _wsSession;
      private final Topology _topology;
      private final AsyncScheduler _scheduler;
      private final Locale _locale;
      /**
       * Open requests by sequence. An entry is removed on a stop request, when its ControlStream
       * publishes Stop, or when the whole handler stops.
       */
      private final ConcurrentMap<Long, ControlStream> _controlStreamBySequence =
         new ConcurrentHashMap<>();
      /**
       * Set once by stop; any request arriving after that is stopped at once.
       */
      private final AtomicBoolean _stoppedRef = new AtomicBoolean(false);

      private static String generateOpId() {
         return UUID.randomUUID().toString();
      }

      DrWsMessageHandler(Session wsSession, Topology topology, Locale locale) {
         _wsSession = wsSession;
         _topology = topology;
         _locale = locale;
         RemoteEndpoint.Async async = _wsSession.getAsyncRemote();
         // Every send on this socket times out after the configured socket timeout.
         async.setSendTimeout(Config.get().getSocketTimeout());

         _scheduler = new AsyncScheduler(async);
      }

      void stop() {
         // Only the first call stops the open streams; later calls return without doing anything.
         if (!_stoppedRef.compareAndSet(false, true)) {
            return;
         }

         // Each stop publishes Stop, and the consumer registered in onMessage then removes that
         // entry; clear empties the map in any case.
         _controlStreamBySequence.forEach((ignored, control) -> control.stop());
         _controlStreamBySequence.clear();
      }

      @Override
      public void onMessage(String message) {
         final DrWsRequest request;
         // A message that cannot be parsed is rejected with a protocol exception; no response is
         // sent, because no sequence is known.
         try {
            request = SerializationUtil.fromString(message, DrWsRequest.class);
         } catch (IOException e) {
            LOGGER.warn("Failed to deserialize message", e);
            throw new DrClientProtocolException(e.getLocalizedMessage(), e);
         }

         // A stop request ends the open request with the same sequence, and stopping it also
         // suppresses the final last response. Unknown sequences are ignored.
         if (request.isStop()) {
            ControlStream controlStream = _controlStreamBySequence.remove(request.getSequence());
            if (controlStream != null) {
               controlStream.stop();
            }
            return;
         }

         ControlStream controlStream = new ControlStream();
         // A second request with a sequence that is still open gets an error on that sequence.
         // Only the new ControlStream, which never entered the map, is stopped, and the first
         // request keeps running.
         if (_controlStreamBySequence.putIfAbsent(request.getSequence(), controlStream) != null) {
            RuntimeException exc =
               new RuntimeException("Existing request for sequence '" + request.getSequence() + "'.");
            handleError(exc, controlStream, request);
            return;
         }

         // The handler may have been stopped meanwhile by onClose.
         if (_stoppedRef.get()) {
            _controlStreamBySequence.remove(request.getSequence());
            controlStream.stop();
            return;
         }

         // Once the request's control stream publishes Stop, for any reason, its sequence is freed
         // for reuse.
         controlStream.consume(signal -> {
            if (signal == DrWsRequestHandler.Signal.Stop) {
               _controlStreamBySequence.remove(request.getSequence());
            }
         });

         // The handler is chosen by request path; a path with no handler is reported back as a
         // fault on the request's sequence.
         DrWsRequestHandler handler = DrWsHandlerLookup.get().lookup(request.getPath());
         if (handler == null) {
            RuntimeException exc =
               new RuntimeException("No handler for path '" + request.getPath() + "' found.");
            handleError(exc, controlStream, request);
            return;
         }

         // 'startSendStreamResult' handles async errors thrown after callable is invoked.
         startSendStreamResult(handler, request, controlStream);
      }

      /**
       * Wraps one item as a response for the request's sequence; last marks the end of the stream.
       */
      private Promise<Void> sendNext(
         DrData next,
         DrWsRequest request,
         boolean last) {

         return sendResponse(new DrWsResponse(request.getSequence(), next, last), request);
      }

      /**
       * Converts the exception into a fault response on the request's sequence.
       */
      private Promise<Void> sendError(Exception exc, DrWsRequest request) {
         return sendResponse(new DrWsResponse(request.getSequence(),
            DrFaultImpl.from(exc)), request);
      }

      /**
       * Serialization failures are turned into session faults, so handleError closes the socket
       * rather than trying to send another response.
       */
      private Promise<Void> sendResponse(DrWsResponse response, DrWsRequest request) {
         byte[] responseContent;
         try {
            responseContent = SerializationUtil.toByteArray(response);
         } catch (IOException e) {
            LOGGER.warn("Response serialization for '{}' failed.", request.getPath(), e);
            return Promises.reject(new DrWsSessionFault(e));
         }

         return _scheduler.send(responseContent, request.getPath());
      }

      /**
       * Calls the request handler and subscribes to its result stream under the session locale and
       * a fresh operation id, then publishes Start. Start is published only if both the handler
       * call and the subscription succeed; otherwise the error is handled and nothing starts.
       */
      private void startSendStreamResult(
         DrWsRequestHandler handler,
         DrWsRequest request,
         ControlStream controlStream) {

         try {
            Callable<Stream<?>> resultCallable = L10NHelper.withLocale(
               () -> {
                  Stream<? extends DrData> streamResult = handler.handle(
                     request.getDrData(),
                     _topology.getView(),
                     controlStream);

                  // Subscribe to the result stream.
                  streamResult.subscribe(new Subscriber<DrData>() {
                     @Override
                     public void onNext(DrData item) {
                        sendNext(item, request, false).onError(exc -> {
                           LOGGER.warn(
                              "Send failed for '{}'",
                              request.getPath(),
                              exc);
                           handleError(exc, controlStream, request);
                        });
                     }

                     @Override
                     public void onComplete(boolean cancelled) {
                        // After a stop the final response is skipped, so a stopped request gets no
                        // last message.
                        if (controlStream.isComplete()) {
                           // Called by controlStream.stop()
                           return;
                        }
                        // Sends an empty item marked last, then stops the control stream, which
                        // frees the sequence.
                        sendNext(DrData.EMPTY, request, true).onError(exc -> {
                           LOGGER.warn(
                              "Send failed for '{}'",
                              request.getPath(),
                              exc);
                           handleError(exc, controlStream, request);
                        });
                        controlStream.stop();
                     }

                     @Override
                     public void onError(Exception exc) {
                        LOGGER.warn("Stream for '{}' failed.", request.getPath(), exc);
                        handleError(exc, controlStream, request);
                     }
                  });

                  return null;
               },
               // Locale has to be applied to the whole subscribe call.
               _locale);

            // Each request runs under its own random operation id.
            resultCallable = OpIdAccessor.withOpId(resultCallable, generateOpId());
            resultCallable.call();
         } catch (Exception exc) {
            LOGGER.warn("WsHandler for '{}' failed.", request.getPath(), exc);
            handleError(exc, controlStream, request);
            return;
         }

         controlStream.start();
      }

      /**
       * Stops the request first, which frees its sequence. A DrWsSessionFault closes the whole
       * socket. Any other error is sent as a fault on the request's sequence, and if that send
       * itself hits a session fault the socket is closed.
       */
      private void handleError(Exception exc, ControlStream controlStream, DrWsRequest request) {
         controlStream.stop();

         if (exc instanceof DrWsSessionFault) {
            closeSession(
               _wsSession,
               CloseReason.CloseCodes.UNEXPECTED_CONDITION,
               exc.getLocalizedMessage());
            return;
         }

         sendError(exc, request).onError(inner -> {
            if (inner instanceof DrWsSessionFault) {
               closeSession(
                  _wsSession,
                  CloseReason.CloseCodes.UNEXPECTED_CONDITION,
                  inner.getLocalizedMessage());
            }
         });
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(DrWsServerEndpoint.class);
   /**
    * Created once; the configurator in DrWsAppConfig returns it for every connection.
    */
   private static final DrWsServerEndpoint INSTANCE = new DrWsServerEndpoint();

   /**
    * Used by the endpoint configurator of DrWsAppConfig.
    */
   public static DrWsServerEndpoint get() {
      return INSTANCE;
   }

   /**
    * Close failures are only logged, so callers carry on and return normally.
    */
   private static void closeSession(
      Session session,
      CloseReason.CloseCode closeCode,
      String reason) {
      try {
         session.close(new CloseReason(closeCode, reason));
      } catch (IOException e) {
         LOGGER.warn("Close on ws session '{}' failed.", session, e);
      }
   }

   private DrWsServerEndpoint() {
      // Enforce singleton.
   }

   @Override
   public void onOpen(Session session, EndpointConfig config) {
      LOGGER.info("Opening ws session '{}'", session);

      // Only sockets on a secure transport are accepted; others are closed with CANNOT_ACCEPT.
      if (!session.isSecure()) {
         LOGGER.warn("Session '{}' is not secure.", session);
         closeSession(session, CloseReason.CloseCodes.CANNOT_ACCEPT, "Insecure session.");
         return;
      }

      // Placed there by the handshake configurator in DrWsAppConfig.
      HttpSession httpSession =
         (HttpSession) session.getUserProperties().get(WS_HTTP_SESSION_KEY);

      // The socket must be registered with its HTTP session; an HTTP session that is already
      // invalidated counts as a failure here.
      if (httpSession == null || !addWsSession(httpSession, session)) {
         LOGGER.error("Invalid http session for '{}'", session);
         closeSession(session, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Invalid http session");
         return;
      }

      Topology topology = SessionWrapper.getTopology(httpSession);
      // Requests run against this topology, so a missing or unauthenticated one closes the socket.
      if (topology == null || !topology.isAuthenticated()) {
         LOGGER.warn("Session is not authenticated.");
         closeSession(
            session,
            CloseReason.CloseCodes.UNEXPECTED_CONDITION,
            "Unauthenticated http session");
         return;
      }

      Locale locale = SessionWrapper.getWsLocale(httpSession);
      if (locale == null) {
         LOGGER.warn("Web sockets locale is not set. Using the default locale (en_US).");
         locale = Locale.US;
      }

      // Limits incoming text messages to the configured maximum request size.
      session.setMaxTextMessageBufferSize(Config.get().getMaxRequestSize());
      session.addMessageHandler(
         new DrWsMessageHandler(session, topology, locale));


   }

   @Override
   public void onClose(Session session, CloseReason closeReason) {
      LOGGER.info("Closing ws session '{}'", session);
      HttpSession httpSession =
         (HttpSession) session.getUserProperties().get(WS_HTTP_SESSION_KEY);
      // Without an HTTP session in the properties, onOpen registered nothing and added no handler,
      // so there is nothing to undo.
      if (httpSession == null) {
         return;
      }

      // An HTTP session that is already invalidated only logs a warning, and the handler below is
      // still stopped.
      try {
         SessionWrapper.removeWsSession(httpSession, session);
      } catch (IllegalStateException illState) {
         LOGGER.warn("Http session for ws session '{}' invalid.", session);
      }

      try {
         // Finds the handler added in onOpen. Sessions that onOpen closed before adding one have
         // none and only log a warning.
         DrWsMessageHandler mh =
            session.getMessageHandlers().stream()
               .filter(DrWsMessageHandler.class::isInstance)
               .findFirst().map(DrWsMessageHandler.class::cast)
               .orElse(null);

         if (mh == null) {
            LOGGER.warn("No message handler found for '{}'", session);
            return;
         }

         // Stops every open request of this session.
         mh.stop();
      } catch (Exception exc) {
         LOGGER.warn("Failed to stop message handler for '{}'", session);
      }
   }

   @Override
   public void onError(Session session, Throwable throwable) {
      LOGGER.warn("Error with session '{}'.", session, throwable);
   }

   /**
    * Returns false instead of throwing when the HTTP session is already invalid.
    */
   private boolean addWsSession(HttpSession httpSession, Session wsSession) {
      try {
         return SessionWrapper.addWsSession(httpSession, wsSession);
      } catch (IllegalStateException illState) {
         LOGGER.warn("Http session for ws session '{}' invalid.", wsSession);
         return false;
      }
   }
}
