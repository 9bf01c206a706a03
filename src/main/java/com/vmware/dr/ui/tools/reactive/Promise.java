package com.vmware.dr.ui.tools.reactive;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The future result of an operation: one value or one error. As a {@link Publisher} it gives the
 * value then the completion, or the error.
 * <p>
 * Every callback runs once, when the promise completes (at once if it already has), and the
 * methods return a new promise: an exception thrown by the callback rejects it, and an error of
 * this promise passes on to it, skipping the callbacks that take a value.
 */
public interface Promise<T> extends Publisher<T> {

   /**
    * The returned promise completes as this one, after the consumer has seen the result.
    */
   default Promise<T> onSuccess(Consumer<T> resultConsumer) {
      return thenApply(result -> {
         resultConsumer.accept(result);
         return result;
      });
   }

   /**
    * The returned promise completes as this one, after the consumer has seen the error.
    */
   default Promise<T> onError(Consumer<Exception> errorConsumer) {
      return whenDone(pr -> {
         if (!pr.isSuccessful()) {
            errorConsumer.accept(pr.getError());
         }
         return toPromise(pr);
      });
   }

   default <U> Promise<U> thenCompose(Function<? super T, ? extends Promise<? extends U>> fn) {
      return whenDone(pr -> pr.isSuccessful() ? fn.apply(pr.getResult()) : Promises.reject(pr.getError()));
   }

   default <U> Promise<U> thenApply(Function<? super T, ? extends U> fn) {
      return thenCompose(result -> Promises.resolve(fn.apply(result)));
   }

   /**
    * Applies the function to both results; the first error of the two, this one's first, rejects.
    */
   default <U, V> Promise<V> thenCombine(
      Promise<? extends U> other,
      BiFunction<? super T, ? super U, ? extends V> fn) {

      return thenCombineCompose(other, (result, otherResult) -> Promises.resolve(fn.apply(result, otherResult)));
   }

   default <U, V> Promise<V> thenCombineCompose(
      Promise<? extends U> other,
      BiFunction<? super T, ? super U, ? extends Promise<? extends V>> fn) {

      return thenCompose(result -> other.thenCompose(otherResult -> fn.apply(result, otherResult)));
   }

   /**
    * Resolves with the outcome of this promise, its error included; it never rejects.
    */
   default Promise<PromiseResult<T>> materialize() {
      return whenDone(Promises::resolve);
   }

   /**
    * A stream of the result of this promise, or of its error.
    */
   default Stream<T> toStream() {
      return this::subscribe;
   }

   /**
    * Completes the returned promise as the promise that {@code next} makes of this one's outcome.
    */
   private <U> Promise<U> whenDone(Function<PromiseResult<T>, ? extends Promise<? extends U>> next) {
      PromiseImpl<U> promise = new PromiseImpl<>();
      subscribe(new Subscriber<T>() {
         @Override
         public void onNext(T item) {
            complete(new PromiseResult<>(true, item, null));
         }

         @Override
         public void onComplete(boolean cancelled) {
            // The result came with onNext.
         }

         @Override
         public void onError(Exception error) {
            complete(new PromiseResult<>(false, null, error));
         }

         private void complete(PromiseResult<T> pr) {
            try {
               next.apply(pr).subscribe(new Subscriber<U>() {
                  @Override
                  public void onNext(U item) {
                     promise.setResult(item);
                  }

                  @Override
                  public void onComplete(boolean cancelled) {
                     // The result came with onNext.
                  }

                  @Override
                  public void onError(Exception error) {
                     promise.setError(error);
                  }
               });
            } catch (Exception exc) {
               promise.setError(exc);
            }
         }
      });
      return promise;
   }

   private static <T> Promise<T> toPromise(PromiseResult<T> pr) {
      return pr.isSuccessful() ? Promises.resolve(pr.getResult()) : Promises.reject(pr.getError());
   }
}
