package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.utilities.ContextApplier;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream that publishes what it is given to its current subscribers; a subscriber that comes
 * after the end gets the end at once.
 * <p>
 * Publishing and subscribing may happen on any thread. All of it is queued and run in order by one
 * thread at a time, so a subscriber is never called twice at once, and nothing after the end
 * is published.
 */
public class StreamImpl<T> implements Stream<T> {
   private static final Logger LOGGER = LoggerFactory.getLogger(StreamImpl.class);

   private final Queue<Runnable> _actions = new ConcurrentLinkedQueue<>();
   private final AtomicInteger _pending = new AtomicInteger();
   private final AtomicBoolean _complete = new AtomicBoolean();
   // The fields below are used by the queued actions only.
   private final List<T> _cache;
   private final List<Sub> _subs = new ArrayList<>();
   private boolean _ended;
   private Exception _error;

   public StreamImpl() {
      this(false);
   }

   /**
    * @param caching whether to keep the items and give them to later subscribers.
    */
   StreamImpl(boolean caching) {
      _cache = caching ? new ArrayList<>() : null;
   }

   public void publishNext(T item) {
      run(() -> {
         if (!_ended) {
            if (_cache != null) {
               _cache.add(item);
            }
            _subs.forEach(sub -> sub.next(item));
         }
      });
   }

   /**
    * Ends the stream; later calls are ignored.
    */
   public void publishComplete() {
      complete(null);
   }

   /**
    * Ends the stream with the error; later calls are ignored.
    */
   public void publishError(Exception error) {
      complete(error);
   }

   public boolean isComplete() {
      return _complete.get();
   }

   @Override
   public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
      Sub sub = new Sub(subscriber);
      run(() -> {
         if (_cache != null) {
            _cache.forEach(sub::next);
         }
         if (_ended) {
            sub.end(_error, false);
         } else {
            _subs.add(sub);
         }
      });
      return sub;
   }

   private void complete(Exception error) {
      if (_complete.compareAndSet(false, true)) {
         run(() -> {
            _ended = true;
            _error = error;
            _subs.forEach(sub -> sub.end(error, false));
            _subs.clear();
         });
      }
   }

   /**
    * Runs the action after those queued before it. The thread that finds the queue idle runs
    * them all.
    */
   private void run(Runnable action) {
      _actions.add(action);
      if (_pending.getAndIncrement() == 0) {
         do {
            _actions.poll().run();
         } while (_pending.decrementAndGet() != 0);
      }
   }

   private final class Sub implements Subscription<T> {
      private final Subscriber<? super T> _subscriber;
      // The subscribing thread's context, set again around each call of the subscriber.
      private final ContextApplier _context = ThreadContext.capture();
      private volatile boolean _cancelled;
      private boolean _done;

      Sub(Subscriber<? super T> subscriber) {
         _subscriber = subscriber;
      }

      @Override
      public void cancel() {
         _cancelled = true;
         run(() -> {
            _subs.remove(this);
            end(null, true);
         });
      }

      void next(T item) {
         if (!_cancelled) {
            call(() -> _subscriber.onNext(item));
         }
      }

      void end(Exception error, boolean cancelled) {
         if (!_done) {
            _done = true;
            call(() -> {
               if (error != null) {
                  _subscriber.onError(error);
               } else {
                  _subscriber.onComplete(cancelled);
               }
            });
         }
      }

      private void call(Runnable callback) {
         try {
            _context.call(() -> {
               callback.run();
               return null;
            });
         } catch (Throwable exc) {
            // Must not stop the queue: the other subscribers still get their calls.
            LOGGER.warn("Subscriber '{}' failed.", _subscriber, exc);
         }
      }
   }
}
