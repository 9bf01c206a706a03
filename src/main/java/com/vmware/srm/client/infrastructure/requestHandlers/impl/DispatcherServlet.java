/*
 * Routes authenticated POST requests to request handlers chosen by request path, and runs each one
 * through an asynchronous controller. doPost takes the topology from the session and picks the
 * handler from the lookup that init builds out of the servlet's init parameters. It then creates a
 * controller subclass that matches the handler kind and starts it with the configured response
 * timeout. The controller builds a RequestContextImpl and converts it to the handler's context
 * type. It wraps the handler for filter/sort/page when needed, then tracks the call in a
 * RequestContext kept as a request attribute and ends it on success, failure, async error, timeout
 * or completion. Handlers that are called while a context is being built go through invoke
 * instead.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.dr.ui.tools.utilities.AsyncConsumer;
import com.vmware.dr.ui.tools.utilities.OpIdAccessor;
import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;
import com.vmware.srm.client.infrastructure.authentication.SessionWrapper;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.http.AsyncController;
import com.vmware.srm.client.infrastructure.http.HttpUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.DrRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.HmsRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FilterSortPageContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.context.impl.RequestContextImpl;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.FilterSortPageHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.impl.FilterSortPageResponseProcessor;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrClientProtocolException;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.request.RequestContext;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.record.VmomiCallRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeoutException;

import javax.servlet.AsyncEvent;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherServlet extends HttpServlet {

   /**
    * Internal class to store DrRequestHandler and start processing the request
    * asynchronously.
    */
   private abstract class ControllerImpl<T extends DrRequestContext<?> & FilterSortPageContext,
                                          V extends DrRequestContext<?>>
         extends AsyncController<T> {

      /**
       * Typed with the plain context type V; applyFilterSortPage casts it to the
       * filter/sort/page-capable type T. Its getInputArgType is passed to the superclass
       * constructor.
       */
      private final DrRequestHandler<V> _handler;
      private final ContextHelper _helper = new ContextHelper();
      private final Topology _topology;
      private final ExtensionServersView _view;
      /**
       * Named after the handler's class, so that class's configured log level decides how much
       * input, result and error logging getResponseValue does.
       */
      private final Logger _handlerLogger;
      /**
       * Null until getResponseValue invokes the handler. It is volatile because the async listener
       * callbacks read it, and they may run on another thread than the one that set it.
       */
      volatile RequestContext<Promise<? extends DrData>> _requestContext;

      ControllerImpl(
         HttpServletRequest r, HttpServletResponse resp,
         Topology topology, ExtensionServersView view, DrRequestHandler<V> h) {
         super(r, resp, h.getInputArgType());
         _handler = h;
         _topology = topology;
         _view = view;
         _handlerLogger = LoggerFactory.getLogger(_handler.getClass());
      }

      /**
       * Each subclass picks the view of RequestContextImpl that its handler kind expects.
       */
      protected abstract T getContext(RequestContextImpl impl);

      @Override
      public void onError(AsyncEvent e) {
         super.onError(e);
         //No request context if the handler has not been invoked yet.
         RequestContext<?> rc = _requestContext;
         if (rc == null) {
            return;
         }
         // Ends the tracked context as failed with the async event's throwable, wrapped by
         // Exceptions.wrap.
         rc.end(Exceptions.wrap(e.getThrowable()));
      }

      @Override
      public void onTimeout(AsyncEvent e) {
         super.onTimeout(e);
         //No request context if the handler has not been invoked yet.
         RequestContext<?> rc = _requestContext;
         if (rc == null) {
            return;
         }
         // A timeout ends the context as failed with a fresh TimeoutException, wrapped the same
         // way as errors.
         rc.end(Exceptions.wrap(new TimeoutException()));
      }

      @Override
      public void onComplete(AsyncEvent e) {
         super.onComplete(e);
         RequestContext<?> rc = _requestContext;
         if (rc == null) {
            return;
         }

         //The async operation is over, so complete the request context.
         rc.end();
      }

      @SuppressWarnings("unchecked")
      @Override
      protected final Promise<? extends DrData> getResponseValue(DrData input, T context) {
         // At debug level the full input is logged, even when it is null. At info level it is
         // logged only when it is non-null and offers a short string form.
         if (_handlerLogger.isDebugEnabled()) {
            Promises.resolve(input)
               .onSuccess(hi -> _handlerLogger.debug("DrRequestHandlerInput:\n{}", hi));
         } else if (_handlerLogger.isInfoEnabled() && (input != null)
               && input.hasShortStringImpl()) {
            Promises.resolve(input).onSuccess(hi -> _handlerLogger.info("[INPUT]: {}",
                  hi.toShortString()));
         }

         // Start time for the elapsed-millis trace written by traceEndCall.
         long startCall = System.currentTimeMillis();

         DrRequestHandler<T> handler = applyFilterSortPage(context);

         // The supplier runs the handler only when start() is called. The request attribute lets
         // RequestErrorListener end this context if an exception reaches the container.
         _requestContext =
            RequestContext.create(() -> handler.handle(input, context));
         _request.setAttribute(REQUEST_CONTEXT_ATTRIB, _requestContext);

         Promise<? extends DrData> result;
         try {
            // A synchronous throw from start() becomes a rejected promise, so the callbacks below
            // and the permission mapping handle it like an asynchronous failure.
            result = _requestContext.start();
         } catch (Exception e) {
            result = Promises.reject(e);
         }

         //Complete request context once the operation has finished
         result.materialize().onSuccess(pr -> {
            if (pr.isSuccessful()) {
               _requestContext.end();
            } else {
               _requestContext.end(pr.getError());
            }
         });

         // Runs on either outcome, for example start 1000 and finish 1250 gives a trace of 250
         // millis.
         result.materialize().onSuccess(pr -> traceEndCall(pr, startCall)); // Log request type
                                                                            // performance

         if (_handlerLogger.isDebugEnabled()) {
            // Result logging follows the input logging: the full result at debug, and at info the
            // short string only for a non-null result that supports it.
            result.onSuccess(resultData -> _handlerLogger
               .debug("DrRequestHandlerResult:\n{}.", resultData));
         } else if (_handlerLogger.isInfoEnabled()) {
            result.onSuccess(resultData -> {
               if (resultData != null && resultData.hasShortStringImpl()) {
                  _handlerLogger.info("[RESULT]: {}", resultData.toShortString());
               }
            });
         }

         // Errors are logged at warn whatever level chose the input and result logging.
         if (_handlerLogger.isWarnEnabled()) {
            result.onError(resultErr -> {
               _handlerLogger.warn("DrRequestHandlerError:\n", resultErr);
            });
         }
         // A success passes the result through unchanged. A failure goes through
         // ExceptionUtil.checkNoPermission with the view, and the value that yields becomes the
         // rejection, so any failure reaches the caller as a rejected promise.
         return result.materialize().thenCompose(promiseResult -> {
            if (promiseResult.isSuccessful()) {
               return Promises.resolve(promiseResult.getResult());
            } else {
               return ExceptionUtil.checkNoPermission(promiseResult.getError(), _view)
                  .<DrData> thenCompose(Promises::reject);
            }
         });
      }

      /**
       * Creates context for current request.
       */
      protected final Promise<RequestContextImpl> create() {

         // Passing doDispatch lets context creation call other handlers by path. A failure is
         // rethrown as ContextFailedException, which sendInternalServerError answers with 205
         // instead of a server error.
         return _helper.create(_topology, _view, _request, this::doDispatch)
            .materialize().thenApply(result -> {
               if (result.isSuccessful()) {
                  return result.getResult();
               } else {
                  throw new ContextFailedException(result.getError());
               }
            });
      }

      @Override
      @SuppressWarnings("unchecked")
      protected final Promise<? extends T> getContext() {
         // Builds the generic context first, then maps it to this controller's context type.
         return create().thenApply(c -> getContext(c));
      }

      /**
       * Used during creation of context: context of one type creates context of another type.
       */
      private Promise<? extends DrData> doDispatch(String path, DrData input,
         RequestContextImpl c) {
         // Uses the same path lookup as doPost. An unknown path rejects, and that fails the
         // context creation.
         DrRequestHandler<?> handler = getRequestHandler(path);
         if (handler == null) {
            // If doDispatch fails, context creation fails
            return Promises.reject(
               new DrClientProtocolException("No handler for path '" + path + "' found."));
         }

         // The nested handler runs through invoke with a context converted from c. It gets no
         // filter/sort/page wrapping and no RequestContext tracking.
         return Promises.resolve(DispatcherServlet.this)
            .thenCompose(handlerDispatcher -> handlerDispatcher
               .invoke(handler, input, c));
      }

      @Override
      protected DrData processInput(byte[] content) {
         // Recording sits in finally, so the raw body is written even when parsing it throws.
         try {
            return super.processInput(content);
         } finally {
            if (VmomiCallRecorder.isEnabled()) {
               recordJson(content, OpIdAccessor.get());
            }
         }
      }

      private void recordJson(final byte[] content, final String opId) {
         // The opID names the recording directory, so without one nothing is written and only a
         // warning is logged.
         if (StringUtils.isEmpty(opId)) {
            LOGGER.warn("No opID available for '{}'", this);
            return;
         }
         // The directory creation and file write run as a task handed to RECORDER, whose
         // handleError logs any failure.
         RECORDER.accept(() -> {
            File opIdDir = new File(VmomiCallRecorder.getRecordPath(), opId);
            opIdDir.mkdirs();
            File jsonFile = new File(opIdDir, JSON_REQUEST);
            try {
               // CREATE_NEW fails with IOException when json-request already exists for this opID.
               // A second request with the same opID is then logged as a failed write and does not
               // overwrite the first.
               Files.write(jsonFile.toPath(), content, StandardOpenOption.CREATE_NEW,
                  StandardOpenOption.WRITE);
            } catch (IOException e) {
               LOGGER.warn("Failed to write to '{}'.", jsonFile);
            }
         });
      }

      private void traceEndCall(PromiseResult<? extends DrData> result, long startCall) {
         // Logs through the servlet's LOGGER at trace level, not through the handler logger.
         LOGGER.trace("[Perf] {} answered for {} millis.", _handler.getHandlerName(),
               System.currentTimeMillis() - startCall);
      }

      /**
       * Creates filterSortPageRequestHandler if filter sort page contexts are present.
       */
      @SuppressWarnings("unchecked")
      private DrRequestHandler<T> applyFilterSortPage(T context) {
         // If filter, page and sort data are all null, the handler is used as is. If any is set, a
         // handler that is a FilterSortPageHandler still runs directly, and any other handler is
         // wrapped in FilterSortPageResponseProcessor.
         DrRequestHandler<T> handler = null;
         if ((context.getFilterData() == null) && (context.getPageData() == null)
               && (context.getSortData() == null)) {
            handler = (DrRequestHandler<T>) _handler;
         } else {
            if (_handler instanceof FilterSortPageHandler) {
               handler = (DrRequestHandler<T>) _handler;
            } else {
               handler =
                  new FilterSortPageResponseProcessor<>(
                     _handler);
            }
         }
         return handler;
      }

      @Override
      protected void sendInternalServerError(Exception e, HttpServletResponse response) {
         if (e instanceof ContextFailedException) {
            //Context creation failed: reply with a plain 205 status.
            response.setStatus(HttpServletResponse.SC_RESET_CONTENT);
            try {
               // Flushing commits the 205 status with an empty body.
               response.flushBuffer();
            } catch (IOException e1) {
               LOGGER.warn("Failed to send response: ", e1);
            }
         } else {
            super.sendInternalServerError(e, response);
         }
      }
   }

   /**
    * The three controller subclasses differ only in the handler type they accept and the context
    * view they return.
    */
   private final class SrmController
      extends ControllerImpl<SrmRequestContextWithFSP, SrmRequestContext> {

      SrmController(
         HttpServletRequest r, HttpServletResponse resp,
         Topology topology, ExtensionServersView view, SrmRequestHandler h) {
         super(r, resp, topology, view, h);
      }

      @Override
      protected SrmRequestContextWithFSP getContext(RequestContextImpl impl) {
         return impl.asSrmContext();
      }
   }

   private final class HmsController
      extends ControllerImpl<HmsRequestContextWithFSP, HmsRequestContext> {

      HmsController(
         HttpServletRequest r, HttpServletResponse resp,
         Topology topology, ExtensionServersView view, HmsRequestHandler h) {
         super(r, resp, topology, view, h);
      }

      @Override
      protected HmsRequestContextWithFSP getContext(RequestContextImpl impl) {
         return impl.asHmsContext();
      }
   }

   private final class FreeController
      extends ControllerImpl<FreeRequestContextWithFSP, FreeRequestContext> {

      FreeController(
         HttpServletRequest r, HttpServletResponse resp,
         Topology topology, ExtensionServersView view, FreeRequestHandler h) {
         super(r, resp, topology, view, h);
      }

      @Override
      protected FreeRequestContextWithFSP getContext(RequestContextImpl impl) {
         return impl.asFreeContext();
      }
   }

   /**
    * Logger shared by the servlet and its controllers for dispatch, recording and performance
    * messages.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(DispatcherServlet.class);

   /**
    * File name for the recorded request body inside each opID directory.
    */
   public static final String JSON_REQUEST = "json-request";
   /**
    * Static and shared by every controller, so recording tasks from all requests pass through one
    * consumer. A task that fails is logged and not rethrown.
    */
   private static final AsyncConsumer<Runnable> RECORDER =
      new AsyncConsumer<Runnable>(Runnable::run) {

         @Override
         protected void handleError(Throwable e, Runnable item) {
            LOGGER.warn("Record task '{}' failed.", item, e);
         }
      };

   /**
    * Also read by RequestErrorListener to find the context of a failed request.
    */
   static final String REQUEST_CONTEXT_ATTRIB = "com.vmware.dr.requestcontext";

   /**
    * Both fields are set once in init and then only read by request threads; volatile makes those
    * writes visible to them.
    */
   private volatile Config _config;
   private volatile RequestHandlersLookup _lookup;

   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      try {
         // If the config cannot be obtained, init fails with ServletException.
         _config = Config.get();
      } catch (Exception e) {
         LOGGER.error("Failed to create config: ", e);
         throw new ServletException(e);
      }

      // Paths map to handler classes through the servlet's init parameters.
      _lookup = RequestHandlersLookup.create(config);
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
      // getSession(false) creates no session. A missing session or a session with no topology both
      // lead to 401.
      HttpSession session = request.getSession(false);
      Topology topology = session == null ? null : SessionWrapper.getTopology(session);
      if (topology == null) {
         //No topology in the session: reply 401 and invalidate the session.
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         if (session != null) {
            session.invalidate();
         }
         return;
      }

      final String path = HttpUtils.getPath(request);
      final DrRequestHandler<?> handler = getRequestHandler(path);
      if (handler == null) {
         // An unknown path gets 404 before any controller or async processing starts.
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }

      // The task runs at once on this thread, inside a log context that carries the request path,
      // so logs from controller creation and start include it.
      Runnable task = () -> {
         LOGGER.info("Processing request to '{}'", path);
         AsyncController<?> controller =
            createController(request, response, topology, handler);
         controller.start(_config.getResponseTimeout());
      };
      LogContextSetter.withLogContext(task, "drRequestPath", path).run();
   }

   /**
    * Checks run in the order SRM, HMS, Free, so a handler implementing more than one kind gets the
    * first matching controller. Any other kind throws IllegalArgumentException.
    */
   private AsyncController<?> createController(
      HttpServletRequest r, HttpServletResponse resp,
      Topology topology, DrRequestHandler<?> handler) {
      ExtensionServersView view = topology.getView();
      if (handler instanceof SrmRequestHandler) {
         return new SrmController(r, resp, topology, view,
            (SrmRequestHandler) handler);
      }

      if (handler instanceof HmsRequestHandler) {
         return new HmsController(r, resp, topology, view,
            (HmsRequestHandler) handler);
      }

      if (handler instanceof FreeRequestHandler) {
         return new FreeController(r, resp, topology, view,
            (FreeRequestHandler) handler);
      }

      throw new IllegalArgumentException("handler");
   }

   /**
    * Dispatch request to one of type specific handlers.
    */
   private Promise<? extends DrData> invoke(
      DrRequestHandler<?> handler, DrData input, RequestContextImpl c) {
      // Same check order as createController, with the context converted by the matching
      // as…Context view.
      if (handler instanceof SrmRequestHandler) {
         SrmRequestHandler srmHandler = (SrmRequestHandler) handler;
         return srmHandler.handle(input, c.asSrmContext());
      }

      if (handler instanceof HmsRequestHandler) {
         HmsRequestHandler hmsHandler = (HmsRequestHandler) handler;
         return hmsHandler.handle(input, c.asHmsContext());
      }

      if (handler instanceof FreeRequestHandler) {
         FreeRequestHandler freeHandler = (FreeRequestHandler) handler;
         return freeHandler.handle(input, c.asFreeContext());
      }

      throw new IllegalArgumentException("handler");
   }

   /**
    * Returns null when RequestHandlersLookup.get fails or has no handler. doPost answers that with
    * 404, and doDispatch with a rejected promise.
    */
   private DrRequestHandler<?> getRequestHandler(String drRequestPath) {
      return _lookup.get(drRequestPath);
   }
}
