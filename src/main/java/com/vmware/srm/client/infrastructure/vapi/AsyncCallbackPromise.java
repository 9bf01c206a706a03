/*
 * Bridges a vAPI asynchronous call to the reactive Promise API. The vAPI runtime calls onResult or
 * onError, and these settle one wrapped promise. Every Promise method is forwarded to that same
 * promise, so callbacks chained before or after the result arrives see the same outcome. Progress
 * updates are dropped.
 */
package com.vmware.srm.client.infrastructure.vapi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Adapts the {@link AsyncCallback} to a {@link Promise}.
 *
 * @param <T> The operation type.
 */
public final class AsyncCallbackPromise<T> extends AsyncCallback<T> implements Promise<T> {
   /**
    * The single promise that the callback side settles and the Promise side reads and chains from.
    */
   private final PromiseImpl<T> _promise = new PromiseImpl<>();

   @Override
   public void onProgress(Progress progress) {
      // Progress is not reported.
   }

   @Override
   public void onResult(T result) {
      _promise.setResult(result);
   }

   @Override
   public void onError(RuntimeException error) {
      _promise.setError(error);
   }

   @Override
   public Promise<T> onSuccess(Consumer<T> resultConsumer) {
      return _promise.onSuccess(resultConsumer);
   }

   /**
    * This overload only registers an error consumer on the promise, whereas
    * onError(RuntimeException) is the callback that settles the promise with a failure.
    */
   @Override
   public Promise<T> onError(Consumer<Exception> errorConsumer) {
      return _promise.onError(errorConsumer);
   }

   @Override
   public <U> Promise<U> thenCompose(Function<? super T, ? extends Promise<? extends U>> fn) {
      return _promise.thenCompose(fn);
   }

   @Override
   public <U> Promise<U> thenApply(Function<? super T, ? extends U> fn) {
      return _promise.thenApply(fn);
   }

   @Override
   public <U, V> Promise<V> thenCombine(
      Promise<? extends U> other,
      BiFunction<? super T, ? super U, ? extends V> fn) {

      return _promise.thenCombine(other, fn);
   }

   @Override
   public <U, V> Promise<V> thenCombineCompose(
      Promise<? extends U> other,
      BiFunction<? super T, ? super U, ? extends Promise<? extends V>> fn) {

      return _promise.thenCombineCompose(other, fn);
   }

   /**
    * The materialized result reflects whichever of onResult or onError settled the promise.
    */
   @Override
   public Promise<PromiseResult<T>> materialize() {
      return _promise.materialize();
   }

   @Override
   public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
      return _promise.subscribe(subscriber);
   }
}
