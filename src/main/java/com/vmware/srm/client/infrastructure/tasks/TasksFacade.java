package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.srm.client.infrastructure.tasks.adapt.HmsTaskAdapter;
import com.vmware.srm.client.infrastructure.tasks.adapt.PCTaskAdapter;
import com.vmware.srm.client.infrastructure.tasks.create.TaskHandle;
import com.vmware.srm.client.infrastructure.tasks.create.impl.TaskHandleImpl;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.reactive.impl.request.RequestContext;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class collects all task APIs.
 */
@SuppressWarnings("rawtypes")
public final class TasksFacade {

   /**
    * Weak entry in TASKS: the map alone does not keep a handle alive. The task reference is copied
    * out because get() returns null once the handle is collected, and the GC thread still needs
    * the key.
    */
   private static final class TaskRef extends WeakReference<TaskHandleImpl<?>> {

      private final ManagedObjectReference _taskRef;

      private TaskRef(TaskHandleImpl<?> handle) {
         super(handle, REF_QUEUE);
         _taskRef = handle.getRef();
      }
   }

   /**
    * Daemon thread that drains REF_QUEUE, so TASKS entries whose handles were collected are
    * dropped and do not pile up.
    */
   private static final class TaskHandleGCThread extends Thread {

      TaskHandleGCThread() {
         super("task-handle-gc-thread");
         setDaemon(true);
      }

      @Override
      public void run() {
         try {
            while (true) {
               // Blocks until a TaskRef is enqueued. Only TaskRef instances are registered with
               // REF_QUEUE, so the cast holds.
               final TaskRef ref = (TaskRef) REF_QUEUE.remove();
               // Logs only when the removed entry was this reference. Entries already dropped by
               // the TTL cleanup return null here, so completed tasks are not reported as
               // abandoned.
               if (TASKS.remove(ref._taskRef) == ref) {
                  LOGGER.error("Removed abandoned task handle for '{}'", ref._taskRef);
               }
            }
         } catch (InterruptedException ie) {
            LOGGER.warn("task-handle-gc-thread interrupted.");
            // Restores the interrupt flag. The loop has already exited, so the thread ends.
            interrupt();
         }
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(TasksFacade.class);

   private static final ReferenceQueue<TaskHandle<?>> REF_QUEUE = new ReferenceQueue<>();

   private static final TaskHandleGCThread GC = new TaskHandleGCThread();

   /**
    * Keyed by the task reference. Values are weak, so an entry can outlive its handle until the GC
    * thread or the TTL cleanup removes it.
    */
   private static final ConcurrentMap<ManagedObjectReference, TaskRef> TASKS =
         new ConcurrentHashMap<>();

   private static final String GUID = "00000000-0000-0000-0000-000000000000";

   private static final String TYPE = "DR-UI-MANAGED-TASK";

   /*
    * How long (in minutes) to keep and resolve the dr-ui-task ManagedObjectReference.
    */
   private static final int TTL_MINUTES = 2;

   static {
      // The static block runs after the field initializers above, so REF_QUEUE and TASKS are set
      // before the thread can read them.
      GC.start();
   }

   /**
    * Check if a given task is managed task.
    * 
    * @param task
    *           The task to check.
    * @return {@code true} if it's a dr-ui task, {@code false} otherwise.
    */
   public static boolean isManagedTask(ManagedObjectReference task) {
      // A reference counts as managed only when both its server GUID and its type match the values
      // set in createManagedTaskHandle.
      Validate.notNull(task, "task");

      return GUID.equals(task.getServerGuid()) && TYPE.equals(task.getType());
   }

   /**
    * Each call makes a fresh random reference, so registerTask's duplicate check should not fire
    * here.
    */
   public static <T> TaskHandle<T> createManagedTaskHandle() {
      final ManagedObjectReference moRef =
            new ManagedObjectReference(TYPE, UUID.randomUUID().toString(), GUID);

      final TaskHandleImpl<T> handle = new TaskHandleImpl<>(moRef);

      registerTask(handle);

      LOGGER.info("Created new task '{}'.", moRef);

      return handle;
   }

   /**
    * Creates a dr-ui task.
    * 
    * @param handleConsumer
    *           The consumer that will take the task handle.
    * @return A reference to the newly created task.
    */
   public static <T> ManagedObjectReference createManagedTask(Consumer<TaskHandle<T>> handleConsumer) {
      Validate.notNull(handleConsumer, "handleConsumer");
      try {
         // The handle is created and passed to the consumer before the reference is returned.
         // Callers such as MultiTaskAdapter.start depend on this to capture the handle.
         return RequestContext.noContext(
               () -> {
                  final TaskHandle<T> handle = createManagedTaskHandle();

                  try {
                     // A failing consumer does not fail this call. The task is failed instead, and
                     // its reference is still returned.
                     handleConsumer.accept(handle);
                  } catch (Exception exc) {
                     handle.fail(exc);
                  }

                  return handle.getRef();
               });
      } catch (Exception e) {
         LOGGER.error("Failed to create task for '{}'", handleConsumer, e);

         // Only failures of handle creation or registration reach here. They are logged and
         // rethrown unchecked.
         throw Exceptions.getRuntimeException(e);
      }
   }

   /**
    * Gets the TaskInfo from a dr-ui task reference.
    * 
    * @param managedTask
    *           The task to find progress for.
    * @return The TaskInfo.
    */
   public static TaskInfo getTaskProgress(ManagedObjectReference managedTask) {
      // Throws ManagedObjectNotFound for references that were never registered, were collected, or
      // passed their TTL.
      return getHandle(managedTask).getTaskInfo();
   }

   /**
    * Waits for a vc/srm server task and directly waits for them to complete.
    * 
    * @param taskRef
    *           A server task to wait for.
    * @return A promise that completes when taskRef completes.
    */
   public static <T> Promise<T> monitorSrmOrVcTask(ServersView view,
         ManagedObjectReference taskRef) {
      return new PCTaskAdapter(view).start(taskRef).thenApply(Function.identity());
   }

   /**
    * Waits for vc/srm server tasks and directly waits for them to complete.
    * 
    * @param vmomiTasks
    *           A set of server tasks to wait for.
    * @return A promise that completes when all taskRefs complete.
    */
   public static Promise<Void> monitorSrmOrVcMultiTask(ServersView view,
         ManagedObjectReference... vmomiTasks) {
      // The collect-to-set step drops duplicate references, so each task is polled and counted
      // once.
      Set<ManagedObjectReference> tasks = Arrays.stream(vmomiTasks)
            .collect(Collectors.toSet());

      return new PCTaskAdapter(view).start(tasks).thenApply(Function.identity());
   }

   /**
    * Creates a srm/vc task and associates it as a result to a ui task.
    * 
    * @param vmomiTasks
    *           A set of server tasks to wait for.
    * @return The newly created ui task.
    */
   public static ManagedObjectReference createSrmOrVcMultiTask(ServersView view,
         ManagedObjectReference... vmomiTasks) {
      Set<ManagedObjectReference> tasks = Arrays.stream(vmomiTasks)
            .collect(Collectors.toSet());

      return new PCTaskAdapter(view).start(tasks).getRef();
   }

   /**
    * Waits for a hms task to complete by directly communicating with the server.
    * 
    * @param taskRef
    *           The task to wait for.
    * @return A promise that completes when the task completes.
    */
   public static <T> Promise<T> monitorHmsTask(ServersView view, ManagedObjectReference taskRef) {
      return new HmsTaskAdapter(view).start(taskRef).thenApply(Function.identity());
   }

   /**
    * Waits for hms tasks to complete by directly communicating with the server.
    * 
    * @param vmomiTasks
    *           The hms tasks to for.
    * @return A promise that completes when all tasks complete.
    */
   public static Promise<Void> monitorHmsMultiTask(ServersView view,
         ManagedObjectReference... vmomiTasks) {
      Set<ManagedObjectReference> tasks = Arrays.stream(vmomiTasks)
            .collect(Collectors.toSet());

      return new HmsTaskAdapter(view).start(tasks).thenApply(Function.identity());
   }

   /**
    * Creates a hms task and associates it as a result to a ui task.
    * 
    * @param vmomiTasks
    *           A set of server tasks to wait for.
    * @return The newly created ui task.
    */
   public static ManagedObjectReference createHmsMultiTask(ServersView view,
         ManagedObjectReference... vmomiTasks) {
      Set<ManagedObjectReference> tasks = Arrays.stream(vmomiTasks)
            .collect(Collectors.toSet());

      return new HmsTaskAdapter(view).start(tasks).getRef();
   }

   /**
    * Waits for a dr-ui task to complete.
    * 
    * @param managedTaskRef
    *           The task to wait for.
    * @return A promise that completes when the task completes.
    */
   public static <T> Promise<T> monitorManagedTask(ManagedObjectReference managedTaskRef) {
      Validate.notNull(managedTaskRef, "Task is null.");

      final TaskHandle<?> handle;

      try {
         handle = getHandle(managedTaskRef);
      } catch (ManagedObjectNotFound monf) {
         // Lookup failures are returned as a rejected promise, not thrown. A null reference still
         // throws from Validate above.
         return Promises.reject(monf);
      }

      return handle.thenApply(result -> (T) result);
   }

   /**
    * Creates a dr-ui task that completes when all tasks complete.
    * 
    * @param multiTasks
    *           The tasks to wait for.
    * @return A task the completes when all references are completed.
    */
   public static ManagedObjectReference createCompositeMultiTask(
         ManagedObjectReference... multiTasks) {

      final TaskHandle<Void> taskHandle = createManagedTaskHandle();

      // No tasks to wait for: the task is complete at once, and no monitor is started.
      if (multiTasks.length == 0) {
         taskHandle.complete(null);

         return taskHandle.getRef();
      }

      try {
         monitorCompositeMultiTask(multiTasks)
               .onError(taskHandle::fail)
               .onSuccess(taskHandle::complete);
      } catch (Exception exc) {
         // Catches exceptions thrown synchronously while the monitor is set up, so the returned
         // task always ends up failed or completed.
         taskHandle.fail(exc);
      }

      return taskHandle.getRef();
   }

   /**
    * Returns a promise that completes when all tasks are completed, and fails if any fails.
    * 
    * @param multiTasks
    *           The tasks to wait for.
    * @return A promise that completes when all tasks complete.
    */
   public static Promise<Void> monitorCompositeMultiTask(ManagedObjectReference... multiTasks) {
      if (multiTasks.length == 0) {
         return Promises.resolve(null);
      }

      // @formatter:off
      
      return Streams.from(Arrays.asList(multiTasks))
            .flatMap(moRef -> getHandle(moRef).thenApply(ignored -> (Void) null))
            .reduce(null, (ignored, taskResult) -> ignored);
      
      // @formatter:on
   }

   private static void registerTask(final TaskHandleImpl<?> handle) {
      // putIfAbsent makes registration atomic. A second handle for the same reference is rejected,
      // not overwritten.
      if (TASKS.putIfAbsent(handle.getRef(), new TaskRef(handle)) != null) {
         throw new IllegalArgumentException("Task '" + handle.getRef() + "' already registered.");
      }

      // materialize() delivers both outcomes as success, so cleanup is scheduled whether the task
      // succeeded or failed.
      handle.materialize().onSuccess(pr -> {
         if (pr.isSuccessful()) {
            LOGGER.info("Task '{}' completed successfully.", handle.getRef());
         } else {
            LOGGER.warn("Task '{}' completed with error.", handle.getRef(), pr.getError());
         }

         // Keep the handle resolvable for TTL_MINUTES before removing it
         ExecutorUtils.getScheduledExecutor().schedule(
               () -> {
                  LOGGER.info("Removing handle for task '{}'", handle.getRef());
                  // Removes by key, whether or not the handle is still reachable. After this,
                  // getHandle throws ManagedObjectNotFound.
                  TASKS.remove(handle.getRef());
               },
               TTL_MINUTES, TimeUnit.MINUTES);
      });
   }

   private static TaskHandle<?> getHandle(ManagedObjectReference task) {
      Validate.notNull(task, "Task is null.");

      final TaskHandle<?> handle;

      final TaskRef taskRef = TASKS.get(task);

      /*
       * We may fail to find a handle in several cases:
       * 1. the handle has been collected, so TaskRef.get() returns null.
       * 2. we never wrote the handle for a given task, since it's not one of our tasks.
       * 3. the handle has been collected && removed by the GC thread.
       */
      if (taskRef == null || (handle = taskRef.get()) == null) {
         final ManagedObjectNotFound fault = new ManagedObjectNotFound(task);

         // The thrown fault carries a localized message that includes the reference.
         fault.setMessage(L10N.localize("tasks.monf", task));

         throw fault;
      }

      return handle;
   }

}
