package com.vmware.dr.ui.tools.reactive;

/**
 * Receives the items of a {@link Publisher}, one call at a time, and at the end either
 * {@link #onComplete(boolean)} or {@link #onError(Exception)}, once.
 */
public interface Subscriber<T> {

   void onNext(T item);

   /**
    * @param cancelled true when the end comes from {@link Subscription#cancel()}.
    */
   void onComplete(boolean cancelled);

   void onError(Exception error);
}
