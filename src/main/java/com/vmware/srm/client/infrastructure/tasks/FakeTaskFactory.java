package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Factory facility for creating <em>fake</em> {@link com.vmware.vim.binding.vim.Task} objects.
 */
public class FakeTaskFactory {

   /**
    * ID used to generate unique {@link ManagedObjectReference}s for the fake {@link com.vmware.vim.binding.vim.Task}
    * objects.
    */
   private final static AtomicLong _id = new AtomicLong(0);

   /**
    * Creates a fake {@link FakeTask}.<br/>
    * The fake {@link FakeTask} is created in its initial state. Clients can choose to use the
    * {@link FakeTask#setState(com.vmware.vim.binding.vim.TaskInfo.State, Object, Exception, com.vmware.vim.vmomi.core.Future)}
    * method to report on the {@link com.vmware.vim.binding.vim.TaskInfo.State#success} or
    * {@link com.vmware.vim.binding.vim.TaskInfo.State#error} of the job.
    *
    * @return The fake {@link FakeTask}.
    */
   public static FakeTask createFakeTask() {
      final FakeTask task = new FakeTaskImpl(createMoRef());
      // Registering before returning lets FakeTaskRegistry.getTask resolve the moref at once. It
      // also starts the cleanup timer if none is running.
      FakeTaskRegistry.registerTask(task);
      return task;
   }

   /**
    * Creates a fake {@link FakeTask} that is marked as 100% complete. Transitions the state of the task to
    * {@link com.vmware.vim.binding.vim.TaskInfo.State#success}.
    *
    * @param result
    *           The results of the task.
    * @return The fake {@link FakeTask}.
    */
   public static <T> FakeTask createFakeTask(T result) {
      final FakeTask task = createFakeTask();
      // setState passes any InvalidState to the future instead of throwing. Nothing here reads
      // that future, so the task is returned either way.
      task.setState(TaskInfo.State.success, result, null, new BlockingFuture<Void>());
      return task;
   }

   /**
    * Creates a fake {@link FakeTask} that is initialized with fault info.
    *
    * @param fault
    *           The task fault.
    * @return The fake {@link FakeTask}.
    */
   public static FakeTask createFakeTask(Exception fault) {
      final FakeTask task = createFakeTask();
      task.setState(TaskInfo.State.error, null, fault, new BlockingFuture<Void>());
      return task;
   }

   /**
    * Creates a fake multi-task.
    *
    * @return The fake {@link FakeMultiTask}.
    */
   public static FakeMultiTask createFakeMultiTask(ManagedObjectReference[] subTaskMoRefs) {
      final FakeMultiTask task = createFakeMultiTask();
      // A null or empty array finishes the task immediately as success. Otherwise the task moves
      // to running with these sub-task morefs.
      task.setSubTasks(subTaskMoRefs);
      return task;
   }

   /**
    * Creates a fake multi-task.
    *
    * @return The fake {@link FakeMultiTask}.
    */
   public static FakeMultiTask createFakeMultiTask() {
      final FakeMultiTask task = new FakeMultiTaskImpl(createMoRef());
      FakeTaskRegistry.registerTask(task);
      return task;
   }

   /**
    * Creates a new {@link ManagedObjectReference} for an {@link FakeTask}.
    *
    * @return The {@link ManagedObjectReference} for the {@link com.vmware.vim.binding.vim.Task}.
    */
   public static ManagedObjectReference createMoRef() {
      // The counter gives each call a distinct value within this class loader, e.g.
      // srm-fake-task-0, then srm-fake-task-1. FakeTaskImpl rejects values without the
      // "srm-fake-task" prefix, and FakeTaskRegistry.getTask accepts only the "VmodlFakeTask"
      // type.
      return ClientUtils.createMoRef("VmodlFakeTask", "srm-fake-task-" + _id.getAndIncrement(), "fake-server-guid");
   }
}
