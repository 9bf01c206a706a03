package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;

/**
 * Sets one piece of per-thread context (a thread-local value, a log key) around a task.
 */
public interface ContextApplier {

   /**
    * Runs the task on the current thread with this context set, and restores the previous
    * context afterwards, also when the task fails.
    */
   <T> T call(Callable<T> task) throws Exception;
}
