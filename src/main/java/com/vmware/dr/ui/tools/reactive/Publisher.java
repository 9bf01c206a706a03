package com.vmware.dr.ui.tools.reactive;

/**
 * A source of items: a {@link Promise} gives one, a {@link Stream} any number.
 */
public interface Publisher<T> {

   /**
    * The subscriber gets the items, then either the completion or the error.
    */
   Subscription<T> subscribe(Subscriber<? super T> subscriber);
}
