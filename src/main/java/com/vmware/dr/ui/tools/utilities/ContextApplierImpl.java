/*
 * Remembers the local's value before the task and puts it back in the finally block, so nested
 * calls unwind in order even when the task throws.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;

/**
 * Sets a thread-local to a value for the duration of a task.
 */
public class ContextApplierImpl<V> implements ContextApplier {

   private final ThreadLocal<V> _local;
   private final V _value;

   public ContextApplierImpl(ThreadLocal<V> local, V value) {
      _local = local;
      _value = value;
   }

   @Override
   public <T> T call(Callable<T> task) throws Exception {
      V previous = _local.get();
      _local.set(_value);
      try {
         return task.call();
      } finally {
         // A previous null is undone with remove rather than set(null), so no entry is left for
         // this local.
         if (previous == null) {
            _local.remove();
         } else {
            _local.set(previous);
         }
      }
   }
}
