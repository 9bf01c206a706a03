package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Makes and combines promises.
 */
public final class Promises {

   private Promises() {
   }

   public static <T> Promise<T> resolve(T result) {
      PromiseImpl<T> promise = new PromiseImpl<>();
      promise.setResult(result);
      return promise;
   }

   public static <T> Promise<T> reject(Exception error) {
      PromiseImpl<T> promise = new PromiseImpl<>();
      promise.setError(error);
      return promise;
   }

   /**
    * Calls the callable now; what it throws rejects the promise.
    */
   public static <T> Promise<T> from(Callable<T> callable) {
      try {
         return resolve(callable.call());
      } catch (Exception exc) {
         return reject(exc);
      }
   }

   /**
    * Resolves when all the promises have completed, each one successfully or not.
    */
   public static Promise<ResultsWithException> allWithException(Promise<?>... promises) {
      Map<Promise<?>, PromiseResult<?>> results = new IdentityHashMap<>();
      Promise<?> all = resolve(null);
      for (Promise<?> promise : promises) {
         // Each step runs after the one before, so the map is filled one entry at a time.
         all = all.thenCombine(promise.materialize(), (ignored, result) -> results.put(promise, result));
      }
      return all.thenApply(ignored -> new ResultsWithException(results));
   }

   /**
    * Resolves when all the promises have resolved; the first error rejects it.
    */
   public static Promise<Results> all(Promise<?>... promises) {
      PromiseImpl<Results> result = new PromiseImpl<>();
      for (Promise<?> promise : promises) {
         promise.onError(result::setError);
      }
      allWithException(promises).onSuccess(results -> result.setResult(new Results(results)));
      return result;
   }

   /**
    * Resolves with the first result; rejects with the first promise's error if all of them fail.
    */
   @SafeVarargs
   public static <T> Promise<T> anyOf(Promise<? extends T>... promises) {
      PromiseImpl<T> result = new PromiseImpl<>();
      for (Promise<? extends T> promise : promises) {
         promise.onSuccess(result::setResult);
      }
      // A success above has come first; then this does nothing.
      allWithException(promises).onSuccess(results -> result.setError(results.getResult(promises[0]).getError()));
      return result;
   }

   /**
    * The outcomes of the promises given to {@link Promises#allWithException}.
    */
   public static final class ResultsWithException {
      private final Map<Promise<?>, PromiseResult<?>> _results;

      private ResultsWithException(Map<Promise<?>, PromiseResult<?>> results) {
         _results = results;
      }

      @SuppressWarnings("unchecked")
      public <T> PromiseResult<T> getResult(Promise<T> promise) {
         return (PromiseResult<T>) _results.get(promise);
      }
   }

   /**
    * The results of the promises given to {@link Promises#all}.
    */
   public static final class Results {
      private final ResultsWithException _results;

      private Results(ResultsWithException results) {
         _results = results;
      }

      public <T> T getResult(Promise<T> promise) {
         return _results.getResult(promise).getResult();
      }
   }
}
