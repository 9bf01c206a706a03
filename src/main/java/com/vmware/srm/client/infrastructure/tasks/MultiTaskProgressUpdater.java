/*
 * Polls registered FakeMultiTask instances in the background and rolls their sub-tasks' states up
 * into the multi-task's progress and final state. registerTask puts a task into a shared static
 * map and starts a one-shot daemon timer. Each tick calls updateProgress for every registered
 * task: running real sub-tasks are read through PCUtil, fake ones come from FakeTaskRegistry, and
 * their TaskInfo is cached; then the percent is set, and at 100 percent so is success or error.
 * Once all updates of a tick complete, finished multi-tasks are dropped and a fresh timer is
 * scheduled, so ticking stops when the map is empty. The map and timer are guarded by the class
 * lock, and a multi-task's state is re-read and changed under the task's own lock.
 */
package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.srm.client.infrastructure.exceptions.CompositeException;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiTaskProgressUpdater {
   private static final Logger LOGGER = LoggerFactory.getLogger(MultiTaskProgressUpdater.class);

   /**
    * Delay in milliseconds before each one-shot tick. A tick reschedules only after all its
    * updates finish, so ticks are at least this far apart rather than running at a fixed rate.
    */
   private static final int TIMER_DELAY = 1000;


   private MultiTaskProgressUpdater() {
   }

   /**
    * Truncates toward zero: 2 of 3 gives 66.66, returned as 66. The equality check returns exactly
    * 100 when everything finished, including 0 of 0, where the division would give NaN and cast to
    * 0; updateProgress uses 100 to decide completion.
    */
   private static int calculatePercent(int allTaskCount, int completed) {
      if (completed == allTaskCount) {
         return 100;
      }
      return (int)(((double)completed / allTaskCount) * 100.0d);
   }

   /**
    * Returns null for a null or empty collection, the sole exception when there is one, and
    * otherwise a CompositeException wrapping them all.
    */
   private static Exception getSingleError(Collection<Exception> errors) {
      if (CollectionUtils.isEmpty(errors)) {
         return null;
      }

      Exception result;
      if (errors.size() == 1) {
         result = errors.iterator().next();
      } else {
         result = new CompositeException(errors);
      }

      return result;
   }

   private static class TaskDetails {
      /**
       * Last known TaskInfo per sub-task reference, written by updateSubTaskInfo,
       * updateFakeSubTaskInfo and assumeSubTasksHaveFinished. An entry in error or success state
       * stops the sub-task from being fetched again and counts it as finished.
       */
      public final Map<ManagedObjectReference, TaskInfo> subTaskInfoByMoref =
         new HashMap<>();
   }

   /**
    * Registered multi-tasks and their cached sub-task state, read and written under the class
    * lock. An entry stays until removeFinishedTasks sees its multi-task in a final state.
    */
   private static final Map<FakeMultiTask, TaskDetails> _detailsByTask =
      new HashMap<>();

   /**
    * The pending one-shot timer, or null when no tick is scheduled; startTimer creates a timer
    * only while this is null.
    */
   private static Timer _timer;

   public static void registerTask(
      final FakeMultiTask task,
      final ServersView view) {
      if (task == null) {
         throw new IllegalArgumentException("task");
      }
      if (view == null) {
         throw new IllegalArgumentException("view");
      }

      TaskDetails details = new TaskDetails();

      LOGGER.trace("Registering multi task [{}] for monitoring", task._getRef());

      // Check and insert happen under the class lock, so a second registration of the same task
      // keeps the first one's cached details. The view is captured only when no timer is pending;
      // otherwise the view of the running tick is reused.
      synchronized (MultiTaskProgressUpdater.class) {
         if (_detailsByTask.containsKey(task)) {
            LOGGER.trace("Task [{}] already registered. Skipping.", task._getRef());
            return;
         }

         _detailsByTask.put(task, details);
         startTimer(view);
      }
   }

   /**
    * Expects to be synchronized beforehand through the class lock.
    */
   private static void startTimer(final ServersView view) {

      // No registered tasks means no timer, which lets timerTick's restart stop the ticking once
      // every task has been removed.
      if (_detailsByTask.isEmpty()) {
         return;
      }

      if (_timer == null) {
         // A daemon thread, so a pending tick does not keep the JVM alive. Scheduling without a
         // period fires once, and timerTick reschedules.
         _timer = new Timer(true);
         _timer.schedule(new TimerTask() {
               @Override
               public void run() {
                  timerTick(view);
               }
            },
            TIMER_DELAY);
      }
   }

   /** Returns the errors for all sub-tasks which have failed. */
   private static Collection<Exception> getSubTaskErrors(FakeMultiTask task) {
      TaskDetails details;

      synchronized (MultiTaskProgressUpdater.class) {
         details = MultiTaskProgressUpdater._detailsByTask.get(task);
      }

      Collection<Exception> errors = new LinkedList<>();

      // Walks the multi-task's own sub-task list, so errors come in sub-task order; an error state
      // without an error object adds nothing.
      for (ManagedObjectReference subTask : task.getSubTasks()) {
         TaskInfo info = details.subTaskInfoByMoref.get(subTask);
         if (info != null
            && TaskInfo.State.error.equals(info.state)
            && info.error != null) {
            errors.add(info.error);
         }
      }

      return errors;
   }

   /**
    * Retrieve information about all the sub-tasks of a multi-task which have
    * not finished. Update the multi-tasks progress property. If all sub-tasks
    * have finished set the state of the multi-task to error or success.
    */
   private static Promise<Void> updateProgress(
      FakeMultiTask task,
      final ServersView view) {

      // Blocks until the multi-task's current info is available, so this check is synchronous even
      // though the rest is promise-based.
      FuturePromise<TaskInfo> fp = new FuturePromise<>();
      task.getInfo(fp);
      TaskInfo info = SyncUtils.getSync(fp);

      // Finished tasks are left for removeFinishedTasks and queued ones are rechecked on a later
      // tick, so only a started task gets progress updates.
      switch (info.state) {
         case success:
         case error:
         case queued:
            return Promises.resolve(null);
         default:
            break;
      }
      // Kept so the combine step can tell whether the multi-task's state was changed while
      // sub-task info was being fetched.
      final TaskInfo.State startState = info.state;

      // We depend on the sub-task properties. If they fail all we can do is to
      // give up.

      Set<ManagedObjectReference> subTasks = getRunningSubTasks(task, false);
      // The two calls split the same running set by type: real sub-tasks go to the property
      // collector, VmodlFakeTask ones are read from FakeTaskRegistry.
      Set<ManagedObjectReference> fakeSubTasks = getRunningSubTasks(task, true);

      // With no real sub-tasks running this resolves to null, which the combine step treats as no
      // error. Otherwise materialize turns a failed retrieval into a result value, so the combine
      // still runs.
      Promise<PromiseResult<PcResult>> updateSubtasksPromise = subTasks.isEmpty()
         ? Promises.resolve(null)
         : PCUtil.retrieveProperties(view, subTasks, "info")
            .thenApply(pcResult -> {
               updateSubTaskInfo(task, subTasks, pcResult);
               return pcResult;
            })
            .materialize();

      // updateFakeSubTaskInfo runs here synchronously, before the promise is built; its Void
      // result only lets it join the combine.
      Promise<PromiseResult<Void>> updateFakeSubTasksPromise =
         Promises
            .resolve(
               updateFakeSubTaskInfo(task, fakeSubTasks))
            .materialize();

      return updateSubtasksPromise.thenCombine(updateFakeSubTasksPromise,
         (subTasksResult, fakeSubTasksResult) -> {

            Exception subTasksError = null;
            // Both a failed retrieval and a per-server error inside a successful PcResult end up
            // in subTasksError; the fake sub-task result is not consulted.
            if (subTasksResult != null) {
               if (!subTasksResult.isSuccessful()) {
                  subTasksError = subTasksResult.getError();
               } else {
                  subTasksError = getPcResultError(subTasksResult.getResult());
               }
            }

            // synchronize on multi-task since we get its info and also might
            // change it
            synchronized (task) {
               FuturePromise<TaskInfo> fpNewInfo = new FuturePromise<>();
               task.getInfo(fpNewInfo);
               TaskInfo newInfo = SyncUtils.getSync(fpNewInfo);

               // A state different from startState means the multi-task was finished or altered
               // elsewhere, so this tick must not overwrite it.
               if (!startState.equals(newInfo.state)) {
                  // multi task state changed meanwhile - no operations
                  return null;
               }

               if (subTasksError != null) {
                  // Any retrieval error fails the whole multi-task, because progress cannot be
                  // computed without sub-task info.
                  task.setState(TaskInfo.State.error, null, subTasksError, new BlockingFuture<Void>());
                  return null;

               } else {

                  // update progress
                  int percent = calculatePercent(task.getSubTasks().length, getFinishedSubTasks(task));

                  try {
                     // With 3 sub-tasks, one in success and one in error, both count as finished,
                     // giving 66. A failure here is logged and not propagated.
                     task.UpdateProgress(percent, new BlockingFuture<Void>());
                     // mark the task as success or error
                     if (percent == 100) {
                        // At 100 percent the task succeeds only if no cached sub-task is in error
                        // with an error object; one failure is reported as itself, several as a
                        // composite.
                        Exception error = getSingleError(getSubTaskErrors(task));
                        task.setState(error == null ? TaskInfo.State.success : TaskInfo.State.error, null, error,
                           new BlockingFuture<Void>());
                     }
                  } catch (Exception e) {
                     LOGGER.error("Failed to update progress: ", e);
                  }

                  return null;
               }
            }
         });
   }

   /**
    * Returns the error of the first moref, in getMoRefs order, whose server GUID has an error
    * recorded, or null when there is none.
    */
   private static Exception getPcResultError(PcResult pcResult) {
      Optional<ManagedObjectReference> morefWithError = pcResult.getMoRefs()
         .stream()
         .filter(item -> pcResult.getErrorForGuid(item.getServerGuid()) != null)
         .findFirst();

      return morefWithError
         .map(managedObjectReference -> pcResult.getErrorForGuid(
            managedObjectReference.getServerGuid()))
         .orElse(null);
   }

   private static void updateSubTaskInfo(
      FakeMultiTask task, Collection<ManagedObjectReference> runningTasks,
      PcResult result) {

      // On an error nothing is cached; the combine step in updateProgress reports the error
      // through getPcResultError.
      if (getPcResultError(result) != null) {
         // the error is reported when the progress is updated
         return;
      }

      TaskDetails details;

      synchronized (MultiTaskProgressUpdater.class) {
         details = _detailsByTask.get(task);
      }

      // An empty result is read as none of the requested sub-tasks being there anymore, so each
      // one is marked finished.
      if (result.getMoRefs().isEmpty()) {
         assumeSubTasksHaveFinished(runningTasks, details.subTaskInfoByMoref);
         return;
      }

      // store results
      final Set<ManagedObjectReference> morefsInResult = new HashSet<>();
      // Entries are keyed by the task reference inside the returned info, while the missing set
      // below is built from the result's morefs.
      result.getMoRefs().forEach(moref -> {
         TaskInfo subInfo = result.getProperty(moref, "info");
         details.subTaskInfoByMoref
            .put(subInfo.task, subInfo);
         morefsInResult.add(moref);
      });

      // assume all missing ones have finished
      List<ManagedObjectReference> missing = new LinkedList<>(
         runningTasks);
      // Requested sub-tasks missing from the result count as finished: asking for A and B and
      // getting only A marks B as success.
      missing.removeAll(morefsInResult);

      if (missing.isEmpty()) {
         return;
      }

      assumeSubTasksHaveFinished(missing, details.subTaskInfoByMoref);
   }

   /**
    * Writes a success entry stamped with the current time, replacing any cached entry. Such
    * sub-tasks then count as finished and never add an error at completion.
    */
   private static void assumeSubTasksHaveFinished(
      Collection<ManagedObjectReference> subTasks,
      Map<ManagedObjectReference, TaskInfo> taskInfoByMoref) {
      for (ManagedObjectReference moref : subTasks) {
         TaskInfo info = TaskUtil.createInitialTaskInfo(moref);
         info.state = TaskInfo.State.success;
         info.completeTime = Calendar.getInstance();
         taskInfoByMoref.put(moref, info);
      }
   }

   private static Void updateFakeSubTaskInfo(
      FakeMultiTask task, Collection<ManagedObjectReference> runningFakeTasks) {

      TaskDetails details;

      synchronized (MultiTaskProgressUpdater.class) {
         details = _detailsByTask.get(task);
      }

      Set<ManagedObjectReference> morefsInResult = new HashSet<>();
      runningFakeTasks.forEach(moref -> {
         // A fake sub-task that is no longer in FakeTaskRegistry is skipped here, so it lands in
         // the missing list below and is assumed successful.
         Task subTask = FakeTaskRegistry.getTask(moref);
         if (subTask == null) {
            return;
         }

         FuturePromise<TaskInfo> fpSubInfo = new FuturePromise<>();
         subTask.getInfo(fpSubInfo);
         // Each fake sub-task's info is read synchronously, one after another.
         TaskInfo subInfo = SyncUtils.getSync(fpSubInfo);

         details.subTaskInfoByMoref.put(subInfo.task, subInfo);
         morefsInResult.add(moref);
      });

      // assume all missing ones have finished
      List<ManagedObjectReference> missing = new LinkedList<>(
         runningFakeTasks);
      missing.removeAll(morefsInResult);

      if (missing.isEmpty()) {
         return null;
      }

      assumeSubTasksHaveFinished(missing, details.subTaskInfoByMoref);

      return null;
   }

   /**
    * Picks sub-tasks with no cached info or a non-final state, keeping only those whose type
    * matches the flag: true keeps VmodlFakeTask ones, false the rest. With real A uncached, fake B
    * running and real C succeeded, false gives {A} and true gives {B}.
    */
   private static Set<ManagedObjectReference> getRunningSubTasks(
      FakeMultiTask task, boolean fakeTasks) {
      LOGGER
         .debug("Collecting morefs of sub-tasks which have not finished yet");

      TaskDetails details;

      synchronized (MultiTaskProgressUpdater.class) {
         details = _detailsByTask.get(task);
      }

      Set<ManagedObjectReference> subTasks = new HashSet<>();

      for (ManagedObjectReference subTask : task.getSubTasks()) {
         TaskInfo subInfo = details.subTaskInfoByMoref.get(subTask);
         if (subInfo == null) {
            if (fakeTasks == ("VmodlFakeTask".equals(subTask.getType()))) {
               // not known yet - running
               subTasks.add(subTask);
            }
            continue;
         }
         if (!(TaskInfo.State.error.equals(subInfo.state))
            && !(TaskInfo.State.success.equals(subInfo.state))) {
            if (fakeTasks == ("VmodlFakeTask".equals(subTask.getType()))) {
               subTasks.add(subTask);
            }
         }
      }

      LOGGER.debug("Found {} sub-task which are still running.", subTasks.size());
      return subTasks;
   }

   /**
    * Counts sub-tasks whose cached state is error or success. Uncached ones count as unfinished,
    * so the percent cannot reach 100 until each has an entry.
    */
   private static int getFinishedSubTasks(FakeMultiTask task) {

      TaskDetails details;

      synchronized (MultiTaskProgressUpdater.class) {
         details = _detailsByTask.get(task);
      }

      int res = 0;
      for (ManagedObjectReference moref : task.getSubTasks()) {
         TaskInfo info = details.subTaskInfoByMoref.get(moref);
         if (info != null
            && (TaskInfo.State.error.equals(info.state)
            || TaskInfo.State.success.equals(info.state))) {
            res++;
         }
      }

      return res;
   }


   /**
    * Queries each multi-task's state synchronously while holding the class lock, and removes
    * entries through the iterator so the map can shrink during the loop.
    */
   private static void removeFinishedTasks() {
      synchronized (MultiTaskProgressUpdater.class) {
         Iterator<FakeMultiTask> it = _detailsByTask.keySet().iterator();
         while (it.hasNext()) {

            FakeMultiTask task = it.next();

            FuturePromise<TaskInfo> fp = new FuturePromise<>();
            task.getInfo(fp);
            TaskInfo info = SyncUtils.getSync(fp);

            if (TaskInfo.State.error.equals(info.state)
               || TaskInfo.State.success.equals(info.state)) {
               it.remove();
               LOGGER.trace(
                  "Removing finished task: [{}]", task._getRef());
            }
         }
      }
   }

   /**
    * Starts one update per registered task while holding the class lock, then waits for all of
    * them before cleaning up and rescheduling.
    */
   private static void timerTick(final ServersView view) {
      Stream<PromiseResult<Void>> stream = Streams.empty();

      synchronized (MultiTaskProgressUpdater.class) {
         if (_detailsByTask.isEmpty()) {
            return;
         }
         for (FakeMultiTask task : _detailsByTask.keySet()) {
            stream = stream.merge(
               updateProgress(task, view)
                  .materialize()
                  .thenApply(promiseResult -> {
                     // A failed update promise marks the multi-task itself as failed.
                     if (promiseResult.getError() != null) {
                        task.setState(TaskInfo.State.error, null,
                           promiseResult.getError(), new BlockingFuture<Void>());
                     }
                     return promiseResult;
                  })
            );

         }
      }

      stream
         .collect()
         .onSuccess(voids -> {
            try {
               // Removal runs before rescheduling, so startTimer sees whether any task remains.
               removeFinishedTasks();
            } finally {
               synchronized (MultiTaskProgressUpdater.class) {
                  // The fired one-shot timer must be cancelled and cleared, or startTimer would
                  // see a non-null timer and schedule nothing. The finally block reschedules even
                  // when removal throws.
                  MultiTaskProgressUpdater._timer.cancel();
                  MultiTaskProgressUpdater._timer = null;
                  startTimer(view);
               }
            }
         });
   }
}
