package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Exposes functionality specific for a <em>parent</em> task for a set of <em>sub-tasks</em>.
 * If there is a task that is an aggregation over a set of other tasks, then this object provides
 * access to status info for both the <em>parent</em> task and the <em>sub-tasks</em>.
 */
public interface FakeMultiTask extends FakeTask {

   /**
    * Retrieves all available <em>sub-tasks</em>.
    *
    * @return The managed object references for the <em>sub-tasks</em> of this task.
    */
   ManagedObjectReference[] getSubTasks();

   /**
    * Provides the set of managed object references for the set of tasks that are part of this one.
    * <p>
    * <B>Note</B>: This method can be called only once. Attempts to call this more than once or after the task has
    * completed will result in an {@link IllegalStateException}.
    *
    * @param values
    *           The managed object references for the subtasks.
    */
   void setSubTasks(ManagedObjectReference[] values);
}
