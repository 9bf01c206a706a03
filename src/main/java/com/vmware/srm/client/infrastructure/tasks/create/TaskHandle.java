package com.vmware.srm.client.infrastructure.tasks.create;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A handle for an asynchronous long running task in VC or SRMS.
 */
public interface TaskHandle<T> extends Promise<T> {
   /**
    * Returns the reference to the managed object that corresponds to the
    * managed task represented by this handle.
    * @return reference to the managed object.
    */
   ManagedObjectReference getRef();

   /**
    * Returns the TaskInfo. If the task is not complete then a temporary
    * initial or current state of the task is returned.
    * @return the task info.
    */
   TaskInfo getTaskInfo();

   /**
    * Sets TaskInfo.key. The intent of this method is to set the TaskInfo.key
    * before completing the task.
    * @param key the task key.
    */
   void setKey(String key);

   /**
    * Sets the progress.
    * @param progress - the progress value - expected range - 0-100.
    * @return true if progress is changed; otherwise false.
    */
   boolean setProgress(Integer progress);

   /**
    * Complete the task with result.
    * @param result - the result.
    * @return true if the task was completed successfully; false if the task
    *         was already completed.
    */
   boolean complete(T result);

   /**
    * Fail the task.
    * @param exc the error.
    * @return true the task is failed; false if the task has already been
    *         completed/failed.
    */
   boolean fail(Exception exc);

   /**
    * Cancel the task.
    */
   void cancel();

   /**
    * @return true if the task is cancelled; otherwise false.
    */
   boolean isCancelled();

   /**
    * Returns stream to listen for progressChanged.
    * @return the progress changed stream.
    */
   Stream<Void> getProgressChanged();

   /**
    * This is the error that cancel sets. TaskHandleImpl marks TaskInfo.cancelled only when the
    * stored error is of this type, so passing any other exception to fail is not reported as a
    * cancellation. The message reads getRef from the handle, so the handle must not be null.
    */
   static class TaskCancelledException extends RuntimeException {
      /**
       * Constructor.
       * @param handle - TaskHandle for the cancelled task.
       */
      public TaskCancelledException(TaskHandle handle) {
         super("Task '" + handle.getRef() + "' is cancelled.");
      }
   }
}
