package com.vmware.dr.ui.tools.reactive.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A promise completed by {@link #setResult} or {@link #setError}, from any thread; the first call
 * wins.
 */
public class PromiseImpl<T> implements Promise<T> {
   private final AtomicBoolean _complete = new AtomicBoolean();
   private final StreamImpl<T> _outcome = new CachingStream<>();

   /**
    * @return false if the promise was already complete.
    */
   public boolean setResult(T result) {
      if (!_complete.compareAndSet(false, true)) {
         return false;
      }
      _outcome.publishNext(result);
      _outcome.publishComplete();
      return true;
   }

   /**
    * @return false if the promise was already complete.
    */
   public boolean setError(Exception error) {
      if (!_complete.compareAndSet(false, true)) {
         return false;
      }
      _outcome.publishError(error);
      return true;
   }

   public boolean isComplete() {
      return _complete.get();
   }

   @Override
   public Subscription<T> subscribe(Subscriber<? super T> subscriber) {
      return _outcome.subscribe(subscriber);
   }
}
