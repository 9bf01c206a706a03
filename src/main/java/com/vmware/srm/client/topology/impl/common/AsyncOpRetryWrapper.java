package com.vmware.srm.client.topology.impl.common;

import com.vmware.dr.ui.tools.reactive.Promise;

import java.util.function.Supplier;

/**
 * Runs an asynchronous operation once and hands out its promise, until the operation fails: the
 * next get() after a failure runs it again.
 */
public class AsyncOpRetryWrapper<T> {

   private final Supplier<Promise<T>> _op;
   private Promise<T> _current;
   private boolean _failed;

   public AsyncOpRetryWrapper(Supplier<Promise<T>> op) {
      _op = op;
   }

   /**
    * The promise of the last run, or of a new run when there was none or it failed. A run that
    * throws throws here, and the next get() tries again.
    */
   public synchronized Promise<T> get() {
      if (_current == null || _failed) {
         _failed = false;
         _current = null;
         Promise<T> run = _op.get();
         _current = run;
         run.onError(exc -> {
            synchronized (this) {
               if (_current == run) {
                  _failed = true;
               }
            }
         });
      }
      return _current;
   }
}
