package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static cache for all fake tasks. Responsible for returning the {@link FakeTask} for a managed object reference.
 */
public class FakeTaskRegistry {

   private static final Logger LOGGER = LoggerFactory.getLogger(FakeTaskRegistry.class);

   /** Timer interval for checking for expired tasks. 10 min. */
   private static final long TIMER_INTERVAL = 10 * 60 * 1000;

   /** Collection of tasks. */
   private static final Map<ManagedObjectReference, FakeTask> _tasks = new ConcurrentHashMap<ManagedObjectReference, FakeTask>();

   /** Timer for cleaning out old fake tasks. */
   private static Timer _timer;

   /**
    * Registers a fake task with the registry.
    *
    * @param task
    *           The task.
    */
   public static void registerTask(final FakeTask task) {
      if (task == null) {
         throw new IllegalArgumentException("task");
      }

      // The class lock guards creation and cancellation of _timer. The map itself is concurrent,
      // so getTask reads it without this lock.
      synchronized (FakeTaskRegistry.class) {
         LOGGER.trace("Registering task: {}", task._getRef());

         // Associates the fake task with the moref.
         _tasks.put(task._getRef(), task);

         // Starts the timer.
         if (_timer == null) {
            LOGGER.debug("Starting timer");
            // A daemon timer does not keep the JVM alive. Its first run comes one full interval
            // after it starts.
            _timer = new Timer(true);
            _timer.schedule(new TimerTask() {
               @Override
               public void run() {
                  timerTick();
               }
            } , TIMER_INTERVAL, TIMER_INTERVAL);
         }
      }
   }

   /**
    * Retrieves the fake task for the specified managed object reference.
    *
    * @param taskRef
    *           Moref for the task.
    * @return The associated fake task.
    */
   public static Task getTask(final ManagedObjectReference taskRef) {
      // Invalid moref.
      if (!"VmodlFakeTask".equals(taskRef.getType())) {
         // Only morefs of type "VmodlFakeTask", as built by FakeTaskFactory.createMoRef, can be in
         // the registry.
         return null;
      }

      // Task for provided moref is missing from registry.
      if (!_tasks.containsKey(taskRef)) {
         return null;
      }

      // Keys were stored from _getRef(), which builds a new moref on each call, so lookup depends
      // on moref equality rather than identity.
      return _tasks.get(taskRef);
   }

   /**
    * Invoked on each timer tick. Removes all expired tasks from the cache.
    */
   private static void timerTick() {
      synchronized (FakeTaskRegistry.class) {
         LOGGER.debug("Starting removal of stale fake tasks.");

         final Iterator<FakeTask> it = _tasks.values().iterator();
         while (it.hasNext()) {
            final Task task = it.next();

            // Retrieves the task info.
            final FuturePromise<TaskInfo> fp = new FuturePromise<>();
            task.getInfo(fp);

            final TaskInfo info = SyncUtils.<TaskInfo> getSync(fp);

            // Only remove tasks if they have completed.
            if ((TaskInfo.State.success.equals(info.state) || TaskInfo.State.error.equals(info.state))) {
               // Checks if the task is older than TIMER_INTERVAL.
               long now = Calendar.getInstance().getTimeInMillis();
               // Queued and running tasks are never removed, so the timer keeps running as long as
               // any of them exist.
               long then = info.completeTime.getTimeInMillis();
               // With a 600000 ms interval, a task that completes 5 minutes before a tick survives
               // that tick and is removed at the next one. A finished task therefore stays for 10
               // to 20 minutes.
               if ((now - then) > TIMER_INTERVAL) {
                  // The task completed more than TIMER_INTERVAL ago, so it can be removed.
                  LOGGER.trace("Removing stale task: {}", task._getRef());
                  // Removing through the values iterator deletes the entry from the backing
                  // ConcurrentHashMap.
                  it.remove();
               }
            }
         }

         // If there are no tasks cached, then cancel the timer.
         if (_tasks.isEmpty() && _timer != null) {
            LOGGER.debug("Stopping timer - no more tasks.");
            // This runs under the class lock, so a registerTask that runs afterwards sees null and
            // starts a new timer.
            _timer.cancel();
            _timer = null;
         }
      }
   }
}
