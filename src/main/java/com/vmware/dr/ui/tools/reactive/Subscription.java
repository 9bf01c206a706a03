package com.vmware.dr.ui.tools.reactive;

/**
 * Ties a subscriber to its publisher.
 */
public interface Subscription<T> {

   /**
    * Stops the items; the subscriber gets onComplete(true) unless it has already ended.
    */
   void cancel();
}
