package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * An operation started on the shared executor, whose outcome can be waited for.
 */
public class OperationWaiter<T> {

   private final FutureTask<T> _task;

   public OperationWaiter(Callable<T> op) {
      _task = new FutureTask<>(op);
      ExecutorUtils.getExecutor().execute(_task);
   }

   /**
    * Waits for the operation and returns its error, or null when it succeeded.
    */
   public Exception getError() {
      try {
         _task.get();
         return null;
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         return cause instanceof Exception ? (Exception) cause : e;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return e;
      }
   }
}
