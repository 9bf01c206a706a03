package com.vmware.dr.ui.tools.utilities;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * Runs tasks with per-thread context set by appliers. The context is set on the calling thread
 * only; work that a task hands to other threads gets it through capture.
 */
public class ThreadContext {

   /**
    * Runs the task at a thread's entry point (a filter, a listener) with the given context.
    */
   public static <T> T setupContext(Callable<T> task, ContextApplier... appliers) throws Exception {
      return run(task, appliers, 0);
   }

   /**
    * Runs the task with the given context added to what the thread already has.
    */
   public static <T> T extendContext(Callable<T> task, ContextApplier... appliers) throws Exception {
      return run(task, appliers, 0);
   }

   /**
    * Returns the calling thread's context (its locale and log keys, the operation id among them),
    * to be set again around work that runs later on another thread, such as a promise's callbacks.
    */
   public static ContextApplier capture() {
      Locale locale = L10NHelper.LOCALE.get();
      Map<String, String> log = MDC.getCopyOfContextMap();
      return new ContextApplier() {
         @Override
         public <T> T call(Callable<T> task) throws Exception {
            Map<String, String> previousLog = MDC.getCopyOfContextMap();
            setLog(log);
            try {
               return new ContextApplierImpl<>(L10NHelper.LOCALE, locale).call(task);
            } finally {
               setLog(previousLog);
            }
         }
      };
   }

   private static void setLog(Map<String, String> log) {
      if (log == null) {
         MDC.clear();
      } else {
         MDC.setContextMap(log);
      }
   }

   private static <T> T run(Callable<T> task, ContextApplier[] appliers, int index) throws Exception {
      if (index == appliers.length) {
         return task.call();
      }
      return appliers[index].call(() -> run(task, appliers, index + 1));
   }

   private ThreadContext() {
   }
}
