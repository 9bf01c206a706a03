package com.vmware.dr.ui.tools.reactive;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.dr.ui.tools.reactive.impl.Streams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Items that come one at a time, then the completion or an error. The operators below subscribe to
 * this stream when their result is subscribed to; an exception thrown by a function given to them
 * ends their result with that error.
 */
public interface Stream<T> extends Publisher<T> {

   /**
    * Rejects {@link #next()} when the stream completes with no item.
    */
   class StreamCompleteException extends Exception {
      private static final long serialVersionUID = 1L;

      public StreamCompleteException() {
         super("The stream completed with no item.");
      }
   }

   /**
    * An item, the error or the completion of a stream, as {@link #materialize()} gives them.
    */
   final class Event<T> {
      public enum Type { item, error, complete }

      public final Type type;
      public final T item;
      public final Exception error;

      private Event(Type type, T item, Exception error) {
         this.type = type;
         this.item = item;
         this.error = error;
      }
   }

   /**
    * The items of the publishers that the function makes of each item, as they come. Completes
    * when this stream and all of those have completed; the first error ends it.
    */
   default <R> Stream<R> flatMap(Function<? super T, ? extends Publisher<? extends R>> fn) {
      return subscriber -> {
         StreamImpl<R> out = new StreamImpl<>();
         // This stream counts as one until it completes.
         AtomicInteger active = new AtomicInteger(1);
         AtomicReference<Subscription<T>> upstream = new AtomicReference<>();
         Subscriber<R> inner = new Subscriber<R>() {
            @Override
            public void onNext(R item) {
               out.publishNext(item);
            }

            @Override
            public void onComplete(boolean cancelled) {
               if (active.decrementAndGet() == 0) {
                  out.publishComplete();
               }
            }

            @Override
            public void onError(Exception error) {
               out.publishError(error);
               Subscription<T> subscription = upstream.get();
               if (subscription != null) {
                  subscription.cancel();
               }
            }
         };
         Subscription<R> downstream = out.subscribe(subscriber);
         upstream.set(subscribe(new Subscriber<T>() {
            @Override
            public void onNext(T item) {
               if (out.isComplete()) {
                  return;
               }
               active.incrementAndGet();
               try {
                  fn.apply(item).subscribe(inner);
               } catch (Exception exc) {
                  inner.onError(exc);
               }
            }

            @Override
            public void onComplete(boolean cancelled) {
               inner.onComplete(cancelled);
            }

            @Override
            public void onError(Exception error) {
               inner.onError(error);
            }
         }));
         if (out.isComplete()) {
            // Ended while subscribing: nothing more is needed from this stream.
            upstream.get().cancel();
         }
         return () -> {
            downstream.cancel();
            upstream.get().cancel();
         };
      };
   }

   default <R> Stream<R> map(Function<? super T, ? extends R> fn) {
      return flatMap(item -> Streams.just(fn.apply(item)));
   }

   default Stream<T> filter(Predicate<? super T> predicate) {
      return flatMap(item -> predicate.test(item) ? Streams.just(item) : Streams.empty());
   }

   /**
    * The items of this stream and of the others, as they come.
    */
   @SuppressWarnings("unchecked")
   default Stream<T> merge(Publisher<? extends T>... others) {
      List<Publisher<? extends T>> publishers = new ArrayList<>();
      publishers.add(this);
      publishers.addAll(Arrays.asList(others));
      return Streams.from(publishers).flatMap(publisher -> publisher);
   }

   /**
    * Folds the items into the seed, in order; resolves when the stream completes.
    */
   default <R> Promise<R> reduce(R seed, BiFunction<R, ? super T, R> fn) {
      PromiseImpl<R> result = new PromiseImpl<>();
      AtomicReference<R> accumulator = new AtomicReference<>(seed);
      subscribe(new Subscriber<T>() {
         @Override
         public void onNext(T item) {
            if (result.isComplete()) {
               return;
            }
            try {
               accumulator.set(fn.apply(accumulator.get(), item));
            } catch (Exception exc) {
               result.setError(exc);
            }
         }

         @Override
         public void onComplete(boolean cancelled) {
            if (cancelled) {
               result.setError(new CancellationException());
            } else {
               result.setResult(accumulator.get());
            }
         }

         @Override
         public void onError(Exception error) {
            result.setError(error);
         }
      });
      return result;
   }

   default Promise<List<T>> collect() {
      return reduce(new ArrayList<>(), (list, item) -> {
         list.add(item);
         return list;
      });
   }

   /**
    * The first item; rejects with {@link StreamCompleteException} if there is none.
    */
   default Promise<T> next() {
      PromiseImpl<T> result = new PromiseImpl<>();
      Subscription<T> subscription = subscribe(new Subscriber<T>() {
         @Override
         public void onNext(T item) {
            result.setResult(item);
         }

         @Override
         public void onComplete(boolean cancelled) {
            result.setError(new StreamCompleteException());
         }

         @Override
         public void onError(Exception error) {
            result.setError(error);
         }
      });
      return result.onSuccess(item -> subscription.cancel());
   }

   /**
    * Each item, the error and the completion become an item; the error also completes the result.
    */
   default Stream<Event<T>> materialize() {
      return subscriber -> subscribe(new Subscriber<T>() {
         @Override
         public void onNext(T item) {
            subscriber.onNext(new Event<>(Event.Type.item, item, null));
         }

         @Override
         public void onComplete(boolean cancelled) {
            if (!cancelled) {
               subscriber.onNext(new Event<>(Event.Type.complete, null, null));
            }
            subscriber.onComplete(cancelled);
         }

         @Override
         public void onError(Exception error) {
            subscriber.onNext(new Event<>(Event.Type.error, null, error));
            subscriber.onComplete(false);
         }
      })::cancel;
   }

   /**
    * Gives each item to the consumer.
    */
   default Subscription<T> consume(Consumer<? super T> consumer) {
      return subscribe(new Subscriber<T>() {
         @Override
         public void onNext(T item) {
            consumer.accept(item);
         }

         @Override
         public void onComplete(boolean cancelled) {
         }

         @Override
         public void onError(Exception error) {
         }
      });
   }
}
