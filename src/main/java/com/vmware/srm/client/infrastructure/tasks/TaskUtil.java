package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.Validate;

/**
 * Utility methods for dealing with task objects and handles.
 *
 */
public class TaskUtil {

   /**
    * Only error and success count as complete; queued and running do not.
    */
   public static boolean isComplete(TaskInfo taskInfo) {
      return TaskInfo.State.error.equals(taskInfo.state) || TaskInfo.State.success.equals(taskInfo.state);
   }

   /**
    * Waits for a task to finish and returns its result.
    *
    * @return a Promise that finishes with the task result.
    */
   @Deprecated
   @SuppressWarnings("deprecation")
   public static <T> Promise<T> waitForTaskToFinish(
            Service<?, ?> service,
            ManagedObjectReference taskMoRef) {
      // Managed tasks are followed through TasksFacade; anything else is treated as a VMOMI Task
      // stub and polled.
      if (TasksFacade.isManagedTask(taskMoRef)) {
         return TasksFacade.monitorManagedTask(taskMoRef);
      }

      Task task = service.createStub(taskMoRef);
      TaskMonitor<T> taskMonitor = new TaskMonitor<>(task);
      return taskMonitor.start();
   }

   public static Promise<TaskInfo> getTaskInfo(
            Service<?, ?> service,
            ManagedObjectReference taskMoRef) {
      // Managed task progress is read synchronously, and a failure becomes a rejected promise
      // instead of a throw.
      if (TasksFacade.isManagedTask(taskMoRef)) {
         try {
            return Promises.resolve(TasksFacade.getTaskProgress(taskMoRef));
         }
         catch (Exception exc) {
            return Promises.reject(exc);
         }
      }
      // probably, a vmomi task
      Task task = service.createStub(taskMoRef);
      FuturePromise<TaskInfo> taskInfoFuture = new FuturePromise<>();
      task.getInfo(taskInfoFuture);
      return taskInfoFuture;
   }

   /**
    * Fresh info reports running at 0% progress, started now, with an empty description id.
    */
   public static TaskInfo createInitialTaskInfo(ManagedObjectReference moref) {
      TaskInfo info = new TaskInfo();
      info.task = moref;
      info.state = TaskInfo.State.running;
      info.progress = 0;
      info.startTime = Calendar.getInstance();
      info.descriptionId = "";
      return info;
   }

   /**
    * Creates a new ManagedTask that is already completed with the given value.
    *
    * @param result the task's result value
    * @return a VC Task (actually an {@code manager:Task})
    */
   public static <T> ManagedObjectReference toManagedTask(T result) {
      // The task is completed within the creation callback, so it carries the result as soon as it
      // exists.
      return TasksFacade.createManagedTask(handle -> handle.complete(result));
   }

   /**
    * Creates a new ManagedTask from a Promise supplier.
    *
    * @param supplier a supplier for a Promise. If it throws an exception, the task fails.
    *
    * @return a VC Task (actually a {@code manager:Task})
    */
   public static <T> ManagedObjectReference toManagedTask(Supplier<Promise<T>> supplier) {
      Validate.notNull(supplier, "supplier");

      // The promise's outcome is forwarded to the task handle: success completes it, error fails
      // it.
      return TasksFacade.createManagedTask(handle -> supplier
         .get()
         .onSuccess(handle::complete)
         .onError(handle::fail));
   }

   /**
    * Creates a new task based on a VMOMI Task that determines the result of the operation.
    *
    * @param task the VMOMI Task to monitor
    * @param resultHandler the resultHandler of the VMOMI task
    *
    * @return a VC Task (actually an {@code manager:Task})
    */
   @SuppressWarnings("deprecation")
   public static <T, U> ManagedObjectReference toManagedTask(Task task,
         Function<T, Promise<U>> resultHandler) {
      // The promise resolves only when the VMOMI task succeeds, and then its result is passed to
      // resultHandler.
      return toManagedTask(() ->
         new TaskMonitor<T>(task)
            .start()
            .thenCompose(resultHandler));
   }

}
