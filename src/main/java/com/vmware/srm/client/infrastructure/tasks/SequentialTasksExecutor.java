package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Queue;

import org.apache.commons.lang.Validate;

/**
 * Performs {@link ComposableTask}s one after the other.
 */
public class SequentialTasksExecutor {

   /**
    * Runs {@link ComposableTask}s one after another, waits for the a task to complete and then
    * starts the next. Once all tasks complete, returns a single task that completes when all tasks
    * complete. If any of the tasks fail with error, this returned task fails as well and the next
    * tasks are not run.
    *
    * @param tasks a Queue of the tasks to execute in order of input.
    * @param service Vmomi service
    *
    * @return a Task reference that completes when all tasks complete.
    */
   public static ManagedObjectReference runTasks(Queue<ComposableTask> tasks, Service<?, ?> service) {
      // Commons Validate rejects both a null and an empty queue with IllegalArgumentException.
      Validate.notEmpty(tasks, "Tasks queue");
      return TaskUtil.toManagedTask(() -> doRunTasks(tasks, service));
   }

   /**
    * poll consumes the caller's queue. The last task is not waited for here; its reference becomes
    * the result.
    */
   private static Promise<ManagedObjectReference> doRunTasks(Queue<ComposableTask> tasks,
         Service<?, ?> service) {
      // A synchronous throw from run() becomes a rejection, so the tasks after it never start.
      try {
         Promise<ManagedObjectReference> taskResult = tasks.poll().run();
         if (tasks.isEmpty()) {
            return taskResult;
         }

         return taskResult
            .thenCompose(task -> TaskUtil.waitForTaskToFinish(service, task))
            .thenCompose(result -> doRunTasks(tasks, service));
      }
      catch (Exception ex) {
         return Promises.reject(ex);
      }
   }

}
