package com.vmware.dr.ui.tools.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Queues items and hands them, in order, to a consumer on one daemon thread of its own.
 */
public class AsyncConsumer<T> implements Consumer<T> {

   private static final Logger LOGGER = LoggerFactory.getLogger(AsyncConsumer.class);

   private final BlockingQueue<T> _queue = new LinkedBlockingQueue<>();
   private final Consumer<T> _consumer;

   public AsyncConsumer(Consumer<T> consumer) {
      _consumer = consumer;
      Thread thread = ExecutorUtils.threads("dr-async-consumer-").newThread(this::loop);
      thread.start();
   }

   /**
    * Queues the item and returns at once. Null items are not accepted.
    */
   @Override
   public void accept(T item) {
      _queue.add(item);
   }

   /**
    * Called with a failure of the consumer; the following items are still consumed.
    */
   protected void handleError(Throwable t, T item) {
      LOGGER.warn("Consuming '{}' failed.", item, t);
   }

   /**
    * Called with the last queued item, before it is consumed, when no other item waits after it.
    */
   protected void endOfBatch(T item) {
   }

   private void loop() {
      while (true) {
         T item;
         try {
            item = _queue.take();
         } catch (InterruptedException e) {
            return;
         }
         try {
            if (_queue.isEmpty()) {
               endOfBatch(item);
            }
            _consumer.accept(item);
         } catch (Throwable t) {
            handleError(t, item);
         }
      }
   }
}
