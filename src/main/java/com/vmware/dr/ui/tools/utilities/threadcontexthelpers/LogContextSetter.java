/*
 * Sets one MDC key to a value while a task runs and puts the key's earlier value back afterwards,
 * also when the task throws. withLogContext wraps the task in a Callable that runs it through
 * ThreadContext.extendContext with the applier from createApplier. The Runnable form adapts the
 * Runnable to that Callable and rethrows failures through Exceptions.getRuntimeException.
 */
package com.vmware.dr.ui.tools.utilities.threadcontexthelpers;

import com.vmware.dr.ui.tools.utilities.ContextApplier;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import org.slf4j.MDC;

import java.util.concurrent.Callable;

/**
 * Puts a key into the log context (slf4j MDC, %X{key} in log patterns) while a task runs.
 */
public class LogContextSetter {

   public static ContextApplier createApplier(String key, String value) {
      return new ContextApplier() {
         @Override
         public <T> T call(Callable<T> task) throws Exception {
            // Read before the put so that finally can restore it; null means the key was absent.
            String previous = MDC.get(key);
            put(key, value);
            try {
               return task.call();
            } finally {
               put(key, previous);
            }
         }
      };
   }

   public static <T> Callable<T> withLogContext(Callable<T> task, String key, String value) {
      return () -> ThreadContext.extendContext(task, createApplier(key, value));
   }

   public static Runnable withLogContext(Runnable task, String key, String value) {
      Callable<Void> call = withLogContext(() -> {
         task.run();
         return null;
      }, key, value);
      return () -> {
         try {
            call.call();
         } catch (Exception e) {
            throw Exceptions.getRuntimeException(e);
         }
      };
   }

   private static void put(String key, String value) {
      // Null removes the key, so restoring a key that was absent leaves it absent.
      if (value == null) {
         MDC.remove(key);
      } else {
         MDC.put(key, value);
      }
   }

   private LogContextSetter() {
   }
}
