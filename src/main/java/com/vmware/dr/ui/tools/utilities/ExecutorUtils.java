/*
 * Creates two shared executors when the class loads: a scheduler with two threads and a cached
 * pool. Their threads, and those of AsyncConsumer, come from factories made by threads.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executors of the application. Their threads are daemons, so they never keep the JVM
 * alive.
 */
public class ExecutorUtils {

   private static final ScheduledExecutorService SCHEDULED =
        Executors.newScheduledThreadPool(2, threads("dr-scheduled-"));
   private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(threads("dr-exec-"));

   public static ScheduledExecutorService getScheduledExecutor() {
      return SCHEDULED;
   }

   public static ExecutorService getExecutor() {
      return EXECUTOR;
   }

   static ThreadFactory threads(String prefix) {
      // Each factory counts on its own, so the first scheduler thread is named dr-scheduled-1 and
      // the next dr-scheduled-2.
      AtomicInteger count = new AtomicInteger();
      return r -> {
         Thread t = new Thread(r, prefix + count.incrementAndGet());
         t.setDaemon(true);
         return t;
      };
   }

   private ExecutorUtils() {
   }
}
