package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;

import java.util.Arrays;
import java.util.Collections;

/**
 * Makes streams.
 */
public final class Streams {

   private Streams() {
   }

   public static <T> Stream<T> empty() {
      return from(Collections.emptyList());
   }

   public static <T> Stream<T> just(T item) {
      return from(Collections.singletonList(item));
   }

   /**
    * Gives every subscriber the items, then the completion.
    */
   public static <T> Stream<T> from(Iterable<? extends T> items) {
      CachingStream<T> stream = new CachingStream<>();
      items.forEach(stream::publishNext);
      stream.publishComplete();
      return stream;
   }

   /**
    * The items of all the publishers, as they come.
    */
   @SafeVarargs
   public static <T> Stream<T> from(Publisher<? extends T>... publishers) {
      return from(Arrays.asList(publishers)).flatMap(publisher -> publisher);
   }
}
