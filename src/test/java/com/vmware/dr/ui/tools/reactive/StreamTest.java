/*
 * Checks the stream library: filter, map and flatMap over lists, promises and streams; merging;
 * collecting from many threads; how errors and throwing functions end a stream; materialize and
 * next; replay by CachingStream; and cancellation. Ends are awaited through PromiseTest.outcome.
 * Recorder writes each signal a subscriber gets as a string, so a test can compare the whole
 * sequence at once.
 */
package com.vmware.dr.ui.tools.reactive;

import static com.vmware.dr.ui.tools.reactive.PromiseTest.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.impl.CachingStream;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.dr.ui.tools.reactive.impl.Streams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

public class StreamTest {

   /** Records what a subscriber gets. */
   static class Recorder<T> implements Subscriber<T> {
      /**
       * Synchronized because signals may arrive on the publishing thread, not the test's.
       */
      final List<String> events = Collections.synchronizedList(new ArrayList<>());

      @Override
      public void onNext(T item) {
         events.add("next " + item);
      }

      @Override
      public void onComplete(boolean cancelled) {
         // Records cancelled when the end came from cancelling the subscription, and complete when
         // it came from the source.
         events.add(cancelled ? "cancelled" : "complete");
      }

      @Override
      public void onError(Exception error) {
         events.add("error " + error.getMessage());
      }
   }

   @Test
   public void flatMapMergesPromisesAndStreams() throws Exception {
      // Traced: of 1 to 4, filter keeps 1, 2 and 3, and map gives 10, 20 and 30. A two-item stream
      // replaces 20, so the items are 10, 20, 20, 30 in that order.
      Stream<Integer> flat = Streams.from(List.of(1, 2, 3, 4))
            .filter(i -> i < 4)
            .map(i -> i * 10)
            .flatMap(i -> i == 20 ? Streams.from(List.of(i, i)) : Promises.resolve(i));
      assertEquals(List.of(10, 20, 20, 30), outcome(flat.collect()).getResult());

      // merge takes a promise and a stream alongside the source; 1 + 2 + 3 + 4, reduced from 0, is
      // 10.
      Stream<Integer> merged = Streams.just(1).merge(Promises.resolve(2), Streams.from(List.of(3, 4)));
      assertEquals(Integer.valueOf(10), outcome(merged.reduce(0, Integer::sum)).getResult());
   }

   @Test
   public void collectsItemsPublishedFromManyThreads() throws Exception {
      ExecutorService executor = Executors.newFixedThreadPool(8);
      try {
         List<PromiseImpl<Integer>> promises = IntStream.range(0, 200)
               .mapToObj(i -> new PromiseImpl<Integer>())
               .collect(Collectors.toList());
         // The stream subscribes to all 200 promises before any of them is completed, so every
         // item arrives later from one of eight pool threads.
         Promise<List<Integer>> all = Streams.from(promises).flatMap(p -> p).collect();
         for (int i = 0; i < promises.size(); i++) {
            PromiseImpl<Integer> promise = promises.get(i);
            int value = i;
            executor.execute(() -> promise.setResult(value));
         }
         // Arrival order depends on the threads, so the test checks only the count of distinct
         // values.
         assertEquals(200, outcome(all).getResult().stream().distinct().count());
      } finally {
         // Shut down in finally so the pool threads do not outlive a failing test.
         executor.shutdown();
      }
   }

   @Test
   public void anErrorOrAThrowingFunctionEndsTheStream() throws Exception {
      Exception error = new Exception("failed");
      // The first promise gives 1 and the second fails; collect rejects with that error instead of
      // giving a partial list.
      Stream<Integer> failing = Streams.from(Promises.resolve(1), Promises.reject(error));
      assertSame(error, outcome(failing.collect()).getError());

      IllegalStateException thrown = new IllegalStateException("thrown");
      // The exception thrown by the map function rejects reduce with the same instance.
      Stream<Integer> throwing = Streams.from(List.of(1, 2)).map(i -> {
         throw thrown;
      });
      assertSame(thrown, outcome(throwing.reduce(0, Integer::sum)).getError());
   }

   @Test
   public void materializeTurnsTheEndIntoItems() throws Exception {
      // A completed stream materializes into its items, followed by one complete event.
      List<Stream.Event<Integer>> completed = outcome(Streams.just(1).materialize().collect()).getResult();
      assertEquals(List.of(Stream.Event.Type.item, Stream.Event.Type.complete),
            completed.stream().map(e -> e.type).collect(Collectors.toList()));
      assertEquals(Integer.valueOf(1), completed.get(0).item);

      Exception error = new Exception();
      // A failed stream gives a single error event carrying the error, with no complete event
      // after it.
      List<Stream.Event<Integer>> failed =
            outcome(Streams.<Integer>from(Promises.reject(error)).materialize().collect()).getResult();
      assertEquals(1, failed.size());
      assertEquals(Stream.Event.Type.error, failed.get(0).type);
      assertSame(error, failed.get(0).error);
   }

   @Test
   public void nextGivesTheFirstItem() throws Exception {
      assertEquals("a", outcome(Streams.from(List.of("a", "b")).next()).getResult());
      // An empty stream has no first item, so next rejects with StreamCompleteException.
      assertTrue(outcome(Streams.empty().next()).getError() instanceof Stream.StreamCompleteException);
   }

   @Test
   public void cachingStreamReplaysPastItems() {
      StreamImpl<String> caching = new CachingStream<>();
      StreamImpl<String> plain = new StreamImpl<>();
      for (StreamImpl<String> stream : List.of(caching, plain)) {
         // Published before anyone subscribes; only the caching stream keeps it for later
         // subscribers.
         stream.publishNext("a");
      }
      Recorder<String> late = new Recorder<>();
      Recorder<String> plainLate = new Recorder<>();
      caching.subscribe(late);
      plain.subscribe(plainLate);
      for (StreamImpl<String> stream : List.of(caching, plain)) {
         stream.publishNext("b");
         stream.publishComplete();
         // The second completion has no effect, so each recorder sees complete only once.
         stream.publishComplete();
      }
      assertEquals(List.of("next a", "next b", "complete"), late.events);
      assertEquals(List.of("next b", "complete"), plainLate.events);
   }

   @Test
   public void cancelEndsTheSubscription() {
      StreamImpl<String> stream = new StreamImpl<>();
      Recorder<String> recorder = new Recorder<>();
      Subscription<String> subscription = stream.map(String::toUpperCase).subscribe(recorder);
      stream.publishNext("a");
      // After cancel, neither b nor the source's completion reaches the recorder; the subscription
      // ends with cancelled instead.
      subscription.cancel();
      stream.publishNext("b");
      stream.publishComplete();
      assertEquals(List.of("next A", "cancelled"), recorder.events);
   }
}
