/*
 * Checks the promise library: chaining with thenApply, thenCompose and thenCombine; errors passing
 * by success callbacks; the operation-id context of callbacks; single completion; materialize; and
 * the all, allWithException and anyOf combinators. Each test reads a promise's end through
 * outcome, which waits on a CompletableFuture. A promise that never completes therefore fails the
 * test by timeout instead of hanging it.
 */
package com.vmware.dr.ui.tools.reactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.OpIdAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PromiseTest {

   /** Waits for the outcome of the promise. */
   static <T> PromiseResult<T> outcome(Promise<T> promise) throws Exception {
      // Because of materialize, success and failure both arrive as a successful PromiseResult, so
      // the future completes in either case; get throws TimeoutException after five seconds.
      CompletableFuture<PromiseResult<T>> future = new CompletableFuture<>();
      promise.materialize().onSuccess(future::complete);
      return future.get(5, TimeUnit.SECONDS);
   }

   @Test
   public void chainsResultsAndPassesErrorsOn() throws Exception {
      // Traced: 2 plus one is 3, times ten is 30, and adding 4 from the combined promise gives 34.
      Promise<Integer> chained = Promises.resolve(2)
            .thenApply(i -> i + 1)
            .thenCompose(i -> Promises.resolve(i * 10))
            .thenCombine(Promises.resolve(4), Integer::sum);
      assertEquals(Integer.valueOf(34), outcome(chained).getResult());

      Exception error = new Exception("failed");
      List<Object> seen = new ArrayList<>();
      // The rejection skips thenApply and onSuccess, and only onError sees it; thenCombine then
      // passes on the same error object.
      Promise<Integer> failed = Promises.<Integer>reject(error)
            .thenApply(i -> i + 1)
            .onSuccess(seen::add)
            .onError(seen::add)
            .thenCombine(Promises.resolve(1), Integer::sum);
      assertSame(error, outcome(failed).getError());
      assertEquals(List.of(error), seen);
   }

   @Test
   public void callbacksRunInTheContextOfTheirRegistration() throws Exception {
      PromiseImpl<String> promise = new PromiseImpl<>();
      // The callback is registered while op id op-1 is set, but another thread completes the
      // promise without it; the result shows the callback still ran with op-1.
      Promise<String> opId = OpIdAccessor.withOpId(() -> promise.thenApply(s -> OpIdAccessor.get()), "op-1")
            .call();
      Thread completer = new Thread(() -> promise.setResult("done"));
      completer.start();
      completer.join();
      assertEquals("op-1", outcome(opId).getResult());
   }

   @Test
   public void aThrowingCallbackRejects() throws Exception {
      IllegalStateException error = new IllegalStateException();
      // The exception thrown in the function becomes the rejection, as the same instance.
      Promise<Integer> promise = Promises.resolve(1).thenApply(i -> {
         throw error;
      });
      assertSame(error, outcome(promise).getError());
   }

   @Test
   public void callbacksRunOnceWhenComplete() throws Exception {
      PromiseImpl<String> promise = new PromiseImpl<>();
      List<String> seen = new ArrayList<>();
      promise.onSuccess(seen::add);
      assertTrue(seen.isEmpty());

      Thread thread = new Thread(() -> promise.setResult("first"));
      thread.start();
      thread.join();
      // Once the promise is complete, setResult and setError both return false and leave the first
      // value in place.
      assertFalse(promise.setResult("second"));
      assertFalse(promise.setError(new Exception()));
      // Already complete: runs at once.
      promise.onSuccess(seen::add);
      assertEquals(List.of("first", "first"), seen);
   }

   @Test
   public void materializeResolvesWithTheOutcome() throws Exception {
      // The materialized promise succeeds in both cases, and the source's outcome sits inside its
      // result.
      PromiseResult<String> success = outcome(Promises.resolve("a").materialize()).getResult();
      assertTrue(success.isSuccessful());
      assertEquals("a", success.getResult());

      Exception error = new Exception();
      PromiseResult<PromiseResult<String>> failure = outcome(Promises.<String>reject(error).materialize());
      assertTrue(failure.isSuccessful());
      assertFalse(failure.getResult().isSuccessful());
      assertSame(error, failure.getResult().getError());
   }

   @Test
   public void allGivesEachResultOrTheFirstError() throws Exception {
      Promise<String> text = Promises.resolve("a");
      PromiseImpl<Integer> number = new PromiseImpl<>();
      // Results are looked up by the promise they came from; number is completed only after all is
      // built, so a plus 1 gives a1.
      Promise<String> both = Promises.all(text, number).thenApply(r -> r.getResult(text) + r.getResult(number));
      number.setResult(1);
      assertEquals("a1", outcome(both).getResult());

      Exception error = new Exception();
      PromiseImpl<Integer> pending = new PromiseImpl<>();
      Promise<?> failed = Promises.all(text, Promises.reject(error), pending);
      // Rejects without waiting for the others.
      assertSame(error, outcome(failed).getError());

      // Unlike all, allWithException waits for every input and keeps each one's success or error.
      Promises.ResultsWithException results = outcome(Promises.allWithException(text, failed)).getResult();
      assertEquals("a", results.getResult(text).getResult());
      assertSame(error, results.getResult(failed).getError());
   }

   @Test
   public void anyOfGivesTheFirstSuccessOrRejectsWhenAllFail() throws Exception {
      Exception first = new Exception("first");
      PromiseImpl<String> late = new PromiseImpl<>();
      // The first input fails and the second succeeds later; anyOf passes over the failure and
      // gives late.
      Promise<String> any = Promises.anyOf(Promises.reject(first), late);
      late.setResult("late");
      assertEquals("late", outcome(any).getResult());

      // When every input fails, the rejection is the first argument's error.
      Promise<String> none = Promises.anyOf(Promises.reject(first), Promises.reject(new Exception()));
      assertSame(first, outcome(none).getError());
   }
}
