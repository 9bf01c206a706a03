/*
 * Turns polling of external tasks into a managed task handle created through TasksFacade. Each
 * start method creates a managed task whose consumer keeps the handle and subscribes to
 * collectUpdates, which calls the subclass's getUpdates, waits POLL_INTERVAL and polls again for
 * the tasks still unfinished. The single-task start mirrors each polled state onto the handle; the
 * set start fails on the first error and reports the share of completed tasks as progress.
 * Cancelling the handle stops further polling.
 */
package com.vmware.srm.client.infrastructure.tasks.adapt;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.infrastructure.tasks.create.TaskHandle;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles polling dr-ui, vc and hms tasks for their completion or progress status.
 */
public abstract class MultiTaskAdapter {

   private static final long POLL_INTERVAL = 1000;

   private static final Logger LOGGER = LoggerFactory.getLogger(MultiTaskAdapter.class);

   /**
    * Starts the async operation and continuously poll for its completion result.
    * 
    * @param <T>
    *        The result type.
    * @param taskRef
    *        The task to watch.
    * @return a promise that completes when the value is fetched.
    */
   public final <T> TaskHandle<T> start(ManagedObjectReference taskRef) {
      Validate.notNull(taskRef, "Task is null.");

      // createManagedTask runs the consumer before it returns the reference built inside it, so
      // handleRef is already set when it is read below.
      final AtomicReference<TaskHandle<T>> handleRef = new AtomicReference<>();

      final Consumer<TaskHandle<T>> consumer = taskHandle -> {
         handleRef.set(taskHandle);

         collectUpdates(Collections.singleton(taskRef), taskHandle)
               .reduce(taskHandle,
                     (handle, taskInfo) -> {
                        // Each update is folded into the same handle: error fails it, success
                        // completes it with the result cast to T, any other state only updates
                        // progress.
                        handle.setKey(taskInfo.getKey());

                        if (TaskInfo.State.error.equals(taskInfo.getState())) {
                           handle.fail(taskInfo.getError());
                        } else if (TaskInfo.State.success.equals(taskInfo.getState())) {
                           handle.complete((T) taskInfo.getResult());
                        } else {
                           handle.setProgress(taskInfo.getProgress());
                        }

                        return handle;
                     })
               .onError(exc -> {
                  // Failures of the polling stream itself, such as a rejected getUpdates, also
                  // fail the handle.
                  LOGGER.warn("Task '{}' failed: ", taskRef, exc);
                  
                  taskHandle.fail(exc);
               });
      };

      TasksFacade.createManagedTask(consumer);

      return handleRef.get();
   }

   /**
    * Starts the async operation and continuously poll for its completion result.
    * 
    * @param taskRefs
    *        The task to watch.
    * @return a promise that completes when the value is fetched.
    */
   public final TaskHandle<Void> start(Set<ManagedObjectReference> taskRefs) {
      final AtomicReference<TaskHandle<Void>> handleRef = new AtomicReference<>();

      final Consumer<TaskHandle<Void>> consumer = taskHandle -> {
         handleRef.set(taskHandle);

         // An empty or null set completes at once, which also keeps computeProgress from dividing
         // by zero.
         if (CollectionUtils.isEmpty(taskRefs)) {
            taskHandle.complete(null);

            return;
         }

         collectUpdates(taskRefs, taskHandle)
         // @formatter:off
               .reduce(
                  new HashSet<ManagedObjectReference>(),
                  (completed, taskInfo) -> {
                     // Throwing inside the reducer ends the reduce with an error that reaches
                     // onError below, so one failed task fails the whole composite task.
                     if (taskInfo.getError() != null) {
                        // Abort waiting on all tasks and fail the whole operation
                        LOGGER.warn("Received failed task update:\n{}", taskInfo);

                        throw Exceptions.getRuntimeException(taskInfo.getError());
                     }

                     // The set ignores repeated completion reports for a task, so each task is
                     // counted once; e.g. 2 of 3 complete gives progress 66.
                     if (TaskUtil.isComplete(taskInfo) && completed.add(taskInfo.getTask())) {
                        taskHandle.setProgress(computeProgress(completed.size(), taskRefs.size()));
                     }

                     return completed;
                  })
               .onError(exc -> {
                  LOGGER.warn("Composite task '{}' failed", taskHandle.getRef(), exc);
                  
                  taskHandle.fail(exc);
               })
               .onSuccess(
                  completed -> {
                     // The stream may end with fewer tasks counted complete; the task still
                     // completes successfully and only a warning is logged.
                     if (completed.size() < taskRefs.size()) {
                        LOGGER.warn(
                              "Number of completed task is less than all tasks: '{}'",
                              taskHandle.getRef());
                     }
                     
                     taskHandle.complete(null);
                  });
         // @formatter:on
      };

      TasksFacade.createManagedTask(consumer);

      return handleRef.get();
   }

   /**
    * @param tasks
    *        A set of tasks.
    * @return A promise that is fulfilled with a list of task info objects for all requested
    *         references.
    */
   protected abstract Promise<Collection<TaskInfo>> getUpdates(Set<ManagedObjectReference> tasks);

   /*
    * Polls the tasks until every single task completes. This method recursively calls itself with
    * the tasks that are still in progress.
    */
   private Stream<TaskInfo> collectUpdates(Set<ManagedObjectReference> tasks, TaskHandle<?> handle) {
      // Base case of the recursion: once nothing is unfinished, polling ends and the merged stream
      // can finish.
      if (tasks.isEmpty()) {
         return Streams.empty();
      }

      try {
         // @formatter:off
         return getUpdates(tasks)
               .toStream()
               .flatMap(ti -> {
                  // A mismatch between requested and returned tasks is only logged; the loop
                  // continues with whatever was received.
                  if (!validate(ti, tasks)) {
                     LOGGER.warn(
                           "Incomplete response set: Requested:\n{}\nReceived:\n{}", 
                           tasks, 
                           ti);
                  } 
                  
                  final Set<ManagedObjectReference> finished =
                        ti.stream()
                           .filter(TaskUtil::isComplete)
                           .map(TaskInfo::getTask)
                           .collect(Collectors.toSet());
                  
                  final Set<ManagedObjectReference> unfinished;
                  
                  // With nothing finished the same set is polled again uncopied; otherwise
                  // finished tasks are subtracted, e.g. A, B, C with B finished leaves A and C.
                  if (finished.isEmpty()) {
                     unfinished = tasks;
                  } else {
                     unfinished = new HashSet<>(tasks);
                     
                     // removeAll returns false if none of the finished tasks were requested,
                     // leaving the full set unfinished.
                     if (!unfinished.removeAll(finished)) {
                        LOGGER.warn("Received updates for unrelated tasks:\n{}", finished);
                     }
                  }
                  
                  // A cancelled handle schedules no further poll; this branch returns the handle's
                  // own outcome mapped to null instead.
                  if (handle.isCancelled()) {                     
                     return handle.thenApply(ignored -> null);
                  }
                  
                  // The delayed promise carries the unfinished set as its value, and the recursion
                  // polls that set next.
                  final Stream<TaskInfo> next = 
                        Promises.createDelayedPromise(POLL_INTERVAL, unfinished)
                           .toStream()
                           .flatMap(nextTasks -> collectUpdates(nextTasks, handle));

                  // Emits this round's infos followed by later rounds, so subscribers see every
                  // polled TaskInfo, including repeats for tasks still running.
                  return Streams.from(ti).merge(next);
               });
         // @formatter:on
      } catch (Exception exc) {
         LOGGER.error("Failed to get task updates for '{}': ", tasks, exc);

         // A synchronous throw from getUpdates becomes a failed stream, so callers see it through
         // onError like an asynchronous failure.
         return Promises.reject(exc).toStream();
      }
   }

   private static int computeProgress(int completedTask, int allTasks) {
      // Percentage truncated by the int cast, e.g. 1 of 3 gives 33; the only caller passes a
      // non-empty task count.
      return (int) (((double) completedTask / allTasks) * 100);
   }

   private static boolean validate(Collection<TaskInfo> infos, Set<ManagedObjectReference> tasks) {
      // Collectors.toMap throws on two infos for the same task; otherwise the received task set
      // must equal the requested set exactly.
      Set<ManagedObjectReference> infoTasks =
            infos.stream().collect(Collectors.toMap(TaskInfo::getTask, Function.identity()))
                  .keySet();

      return infoTasks.equals(tasks);
   }
}
