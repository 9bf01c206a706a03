package com.vmware.srm.client.reactive.impl.request;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The life of one request: {@link #start()} runs its operation, and the first {@code end} call
 * closes it, logging how long it took and how it ended.
 */
public final class RequestContext<T> {
   private static final Logger LOGGER = LoggerFactory.getLogger(RequestContext.class);

   private final Callable<T> _operation;
   private final AtomicBoolean _ended = new AtomicBoolean();
   private volatile long _startTime;

   private RequestContext(Callable<T> operation) {
      _operation = operation;
   }

   public static <T> RequestContext<T> create(Callable<T> operation) {
      return new RequestContext<>(operation);
   }

   /**
    * Runs an operation that belongs to no request.
    */
   public static <T> T noContext(Callable<T> operation) throws Exception {
      return operation.call();
   }

   public T start() throws Exception {
      _startTime = System.currentTimeMillis();
      return _operation.call();
   }

   public void end() {
      end(null);
   }

   /**
    * @param error what failed the request, or null.
    */
   public void end(Exception error) {
      if (!_ended.compareAndSet(false, true)) {
         return;
      }
      long duration = System.currentTimeMillis() - _startTime;
      if (error == null) {
         LOGGER.debug("Request completed in {} ms.", duration);
      } else {
         LOGGER.debug("Request failed after {} ms.", duration, error);
      }
   }
}
