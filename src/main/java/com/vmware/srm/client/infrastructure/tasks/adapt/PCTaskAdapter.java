/*
 * Wraps tasks that are already running on a server in a TaskHandle and drives that handle from PC
 * updates on the tasks' info property. Both start methods create a managed handle through
 * TasksFacade, and the callback subscribes to that server's updates stream. A single task gets a
 * subscriber that mirrors its state into the handle, while a set of tasks gets one that counts
 * completed tasks and reports a percentage. A missing object or a stream error fails the handle,
 * and once the handle settles its subscription is cancelled.
 */
package com.vmware.srm.client.infrastructure.tasks.adapt;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.Subscriber;
import com.vmware.dr.ui.tools.reactive.Subscription;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.infrastructure.tasks.create.TaskHandle;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.PcUpdatesService;
import com.vmware.srm.client.topology.client.vmomi.updates.PcUpdateResult;
import com.vmware.srm.client.topology.client.vmomi.updates.UpdatesManager;
import com.vmware.srm.client.topology.impl.utils.IndexUtils;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks already started tasks by subscribing for PC updates.
 */
public class PCTaskAdapter {

   private static final Logger LOGGER = LoggerFactory.getLogger(
         PCTaskAdapter.class);
   /**
    * Resolves a server GUID into the server whose service supplies the updates stream.
    */
   private final ServersView _view;

   /**
    * Constructor.
    * @param view the servers view.
    */
   public PCTaskAdapter(ServersView view) {
      _view = view;
   }

   /**
    * Returns handle for a previously started task.
    * @param taskRef the task.
    * @return TaskHandle for a previously started task.
    * @throws IllegalArgumentException - if taskRef is null.
    */
   @SuppressWarnings("unchecked")
   public final <T> TaskHandle<T> start(ManagedObjectReference taskRef) {
      // A null reference is rejected here, before any handle is created.
      Validate.notNull(taskRef, "Task is null.");
      // The handle is only available inside the callback, so it is carried out through this
      // reference; if the callback has not run by the time createManagedTask returns, null is
      // returned.
      AtomicReference<TaskHandle<T>> handleRef = new AtomicReference<>();
      Consumer<TaskHandle<T>> consumer = taskHandle -> {
         handleRef.set(taskHandle);
         LOGGER.info("Created {} for {}.", taskHandle.getRef(), taskRef);
         // For one task the server comes straight from the task reference's own GUID, so no
         // grouping is needed.
         subscribeForUpdates(taskRef.getServerGuid(), taskHandle,
               Collections.singleton(taskRef));
      };
      TasksFacade.createManagedTask(consumer);
      return handleRef.get();
   }

   /**
    * Returns handle for several previously started tasks.
    * @param taskRefs previously started tasks.
    * @return TaskHandle for several previously started tasks.
    */
   public final TaskHandle<Void> start(
         Set<ManagedObjectReference> taskRefs) {
      AtomicReference<TaskHandle<Void>> handleRef = new AtomicReference<>();
      Consumer<TaskHandle<Void>> consumer = taskHandle -> {
         handleRef.set(taskHandle);
         // An empty or null set has nothing to watch, so the handle is completed with null at once
         // and no subscription is made.
         if (CollectionUtils.isEmpty(taskRefs)) {
            taskHandle.complete(null);
            return;
         }
         // Tasks are grouped by server GUID because one updates stream is opened against one
         // server.
         Map<String, List<ManagedObjectReference>> guidToMoRefMap =
               IndexUtils.indexByGuid(taskRefs);
         // Tasks spread over two or more servers are rejected with an exception thrown from inside
         // the callback.
         if (guidToMoRefMap.size() > 1) {
            throw new IllegalArgumentException("The ManagedObjects in "
                  + "'taskRefs' belong to more than 1 server.");
         }
         LOGGER.info("Created {} for {} tasks.", taskHandle.getRef(),
               taskRefs.size());
         // With exactly one group, its only key is the server every task runs on.
         subscribeForUpdates(guidToMoRefMap.keySet().iterator().next(), taskHandle,
               taskRefs);
      };
      TasksFacade.createManagedTask(consumer);
      return handleRef.get();
   }

   /* Subscribes for PC updates.
   * @param serverGuid - the Guid of the server in which task runs.
   * @param taskHandle - the task
   * @param taskRefs - taskRef for the MORef of the task waiting for completion.
   * */
   private <T> void subscribeForUpdates(String serverGuid,
         TaskHandle<T> taskHandle, Set<ManagedObjectReference> taskRefs) {

      Stream<PcUpdateResult> stream = getUpdatesStream(serverGuid, taskRefs);
      // The subscriber kind depends on the set size: one task gets SingleTaskSubscriber, and any
      // larger set gets MultiTaskSubscriber, with the size used as the denominator for progress.
      Subscription<PcUpdateResult> subscription =
            stream.subscribe(
                  taskRefs.size() == 1 ? new SingleTaskSubscriber<>(taskHandle)
                        : new MultiTaskSubscriber<>(taskHandle,
                              taskRefs.size()));

      // cancel PC subscription if the task is cancelled, failed or completed
      taskHandle.materialize().thenApply((pr) -> {
         LOGGER.info("Task {} completed. Cancel subscription.",
               taskHandle.getRef());
         subscription.cancel();
         return null;
      });
   }

   /* Creates stream of PC updates. */
   Stream<PcUpdateResult> getUpdatesStream(String serverGuid,
         Set<ManagedObjectReference> taskRefs) {
      // The server lookup yields a stream that is flat-mapped into that server's updates stream,
      // so updates are requested only after the server is resolved.
      return Streams
            .from(_view.getServerBy(serverGuid))
            .flatMap(
                  (Server server) -> {
                     // The server's service is cast to PcUpdatesService, so a service of any other
                     // type throws ClassCastException here.
                     UpdatesManager updatesManager = ((PcUpdatesService) server
                           .service()).getUpdatesManager();
                     return updatesManager.createUpdatesStream(
                           // only the "info" property of the tasks is watched
                           PCUtil.createFilterSpec(
                                 taskRefs
                                 , "info"),
                           false);
                  });
   }

   /* Computes progress. */
   private static int computeProgress(int completedTask, int allTasks) {
      // Division is done in double and the product truncated, so 2 of 3 tasks gives 66.66 and then
      // 66; only 3 of 3 reaches 100. On the path that calls this, allTasks is at least 2.
      return (int) ((completedTask / (double) allTasks) * 100);
   }

   /*
   * Subscriber for PcUpdateResult.
   * */
   abstract static class BaseUpdatesSubscriber<T> implements
         Subscriber<PcUpdateResult> {

      /**
       * Handle that the stream callbacks and the subclasses drive to progress, completion, failure
       * or cancellation.
       */
      protected final TaskHandle<T> _taskHandle;

      /* Constructor */
      BaseUpdatesSubscriber(TaskHandle<T> taskHandle) {
         Validate.notNull(taskHandle, "taskHandle can not be null.");
         _taskHandle = taskHandle;
      }

      @Override
      public void onNext(PcUpdateResult pcUpdateResult) {
         // Once the handle is cancelled, later updates are dropped instead of being applied.
         if (_taskHandle.isCancelled()) {
            LOGGER.info("Task was cancelled.");
            return;
         }

         // A missing object fails the handle and keeps this update from reaching processUpdates.
         if (failIfMissingObjects(pcUpdateResult, _taskHandle)) {
            return;
         }

         processUpdates(pcUpdateResult);
      }

      @Override
      public void onComplete(boolean cancelled) {
         // A cancelled stream cancels the handle; a normal end lets the subclass pick the result,
         // since only it knows whether a result value exists.
         if (cancelled) {
            _taskHandle.cancel();
         } else {
            completeHandle();
         }
      }

      @Override
      public void onError(Exception e) {
         // Stream errors become the handle's failure.
         _taskHandle.fail(e);
      }

      protected abstract void processUpdates(PcUpdateResult pcUpdateResult);

      protected abstract void completeHandle();

      /* Fail if MONF */
      private boolean failIfMissingObjects(PcUpdateResult pcUpdateResult,
            TaskHandle<?> taskHandle) {
         // The flag carries the outcome out of the lambda; only the first missing object is logged
         // and used as the failure, and any others are ignored.
         AtomicBoolean hasMissingObjects = new AtomicBoolean(false);
         pcUpdateResult
               .getMissingObjects()
               .stream()
               .findFirst()
               .ifPresent(
                     missingObject -> {
                        LOGGER.warn(
                              "MONF returned for task {}.",
                              missingObject.obj);
                        taskHandle.fail(missingObject.fault);
                        hasMissingObjects.set(true);
                     });
         return hasMissingObjects.get();
      }

   }

   /* Subscriber tracking a single task. */
   static class SingleTaskSubscriber<T> extends BaseUpdatesSubscriber<T> {
      /* Constructor */
      SingleTaskSubscriber(TaskHandle<T> taskHandle) {
         super(taskHandle);
      }

      @Override
      protected void processUpdates(PcUpdateResult pcUpdateResult) {
         // Each change's values are copied onto this TaskInfo, so when one update holds several
         // changes the last one decides state, progress, result and error.
         TaskInfo taskInfo = _taskHandle.getTaskInfo();
         pcUpdateResult
               .getChanges()
               .forEach(
                     change -> {
                        // Each change value is cast to TaskInfo, matching the info property named
                        // in the filter spec.
                        TaskInfo taskUpdate = (TaskInfo) change.val;
                        taskInfo.state = taskUpdate.state;
                        taskInfo.progress =
                              taskUpdate.progress;
                        taskInfo.result = taskUpdate.result;
                        taskInfo.error = taskUpdate.error;
                        _taskHandle.setKey(taskUpdate.key);
                     });
         // A success or error state settles the handle with the result or the error; any other
         // state only forwards the progress.
         if (taskInfo.state.equals(TaskInfo.State.success)) {
            _taskHandle.complete(taskInfo.result);
         } else if (TaskInfo.State.error
               .equals(taskInfo.state)) {
            _taskHandle.fail(taskInfo.error);
         } else {
            LOGGER.info("Task {} progress: {}", _taskHandle.getRef(),
                  taskInfo.progress);
            _taskHandle.setProgress(taskInfo.progress);
         }
      }

      @Override
      protected void completeHandle() {
         // On a normal end of stream the handle is completed with whatever result the current
         // TaskInfo holds.
         _taskHandle.complete(_taskHandle.getTaskInfo().result);
      }

   }

   /* Subscriber tracking several tasks. */
   static class MultiTaskSubscriber<T> extends BaseUpdatesSubscriber<T> {
      /**
       * Number of tasks being tracked, at least two on the path that builds this subscriber.
       */
      private final int _tasksCount;
      /**
       * Running total of completed tasks across all updates; each update adds the size of its
       * newly completed set.
       */
      private AtomicInteger _completedTasksCount;

      /* Constructor */
      MultiTaskSubscriber(TaskHandle<T> taskHandle, int tasksCount) {
         super(taskHandle);
         _tasksCount = tasksCount;
         _completedTasksCount = new AtomicInteger(0);
      }

      @Override
      protected void processUpdates(PcUpdateResult pcUpdateResult) {
         // Completed task references from this update are collected into a set, so a task that
         // appears in several changes of one update is counted once.
         Set<ManagedObjectReference> completedTasks =
               pcUpdateResult.getChanges().stream()
                     .map((change) -> (TaskInfo) change.val)
                     .reduce(new HashSet<ManagedObjectReference>(),
                           (completed, taskInfo) -> {
                              // Any change carrying an error fails the whole handle, while the
                              // remaining changes in the update are still processed.
                              if (taskInfo.error != null) {
                                 LOGGER.warn(
                                       "Received failed task update:\n{}"
                                       , taskInfo);
                                 _taskHandle.fail(taskInfo.error);
                              }

                              // Progress is raised each time a task is newly added to the set;
                              // with 4 tasks, 1 done before and 2 done now, it goes to 50 and then
                              // 75.
                              if (TaskUtil.isComplete(taskInfo)
                                    && completed.add(taskInfo.getTask())) {
                                 // Progress counts the tasks completed in earlier updates too.
                                 _taskHandle
                                       .setProgress(computeProgress(
                                             _completedTasksCount.get() + completed.size(), _tasksCount));
                              }
                              return completed;
                           }, (hs1, hs2) -> {
                              hs1.addAll(hs2);
                              return hs1;
                           });
         LOGGER.trace("Newly completed tasks: {}.", completedTasks.size());
         // The update's new completions are added to the total; in the example above the total
         // becomes 3, which is still short of 4.
         final int totalCompletedTasks =
               _completedTasksCount.addAndGet(completedTasks.size());
         LOGGER.trace("Total completed tasks: {} out of {}.",
               totalCompletedTasks,
               _tasksCount);
         if (totalCompletedTasks < _tasksCount) {
            LOGGER
                  .trace(
                        "Number of completed task is less than all " +
                              "tasks: '{}'",
                        _taskHandle.getRef());
         }
         // The handle completes with null only when the total equals the task count exactly.
         if (totalCompletedTasks == _tasksCount) {
            LOGGER.info("All tasks completed successfully.");
            _taskHandle.complete(null);
         }
      }

      @Override
      protected void completeHandle() {
         // A normal end of stream completes the handle with null even if fewer than all tasks were
         // counted as complete.
         _taskHandle.complete(null);
      }
   }
}
