package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

import org.apache.commons.lang.ArrayUtils;

/**
 * Implements a special type of {@link com.vmware.vim.binding.vim.Task} that represents the aggregation of execution
 * status for a set of sub-tasks. If there is a task that is an aggregation over a set of other tasks, then this object
 * provides aggregated status info over all the sub-tasks.
 */
class FakeMultiTaskImpl extends FakeTaskImpl implements FakeMultiTask {

   /**
    * MoRef for 'children' tasks.
    */
   private ManagedObjectReference[] _morefs;

   /**
    * Creates a {@link FakeMultiTask} object associated with the specified {@link ManagedObjectReference}.
    *
    * @param moref
    *           Managed object reference for the task to be tracked.
    */
   FakeMultiTaskImpl(final ManagedObjectReference moref) {
      super(moref);
      // Set some initial info values; the task stays queued until its sub-tasks are set.
      _info.state = TaskInfo.State.queued;
      // Start time stays null while queued; setSubTasks fills it in, and an empty sub-task list
      // also sets the complete time.
      _info.startTime = null;
      _info.queueTime = Calendar.getInstance();
   }

   /** {@inheritDoc} */
   @Override
   public ManagedObjectReference[] getSubTasks() {
      synchronized (this) {
         return _morefs;
      }
   }

   /** {@inheritDoc} */
   @Override
   public void setSubTasks(final ManagedObjectReference[] morefs) {
      synchronized (this) {
         // The queued state set in the constructor is what makes this a one-shot call. Both
         // branches below leave queued, and so does a prior cancel or setState, so any later call
         // throws.
         if (!TaskInfo.State.queued.equals(_info.state)) {
            throw new IllegalStateException("Subtasks have already been set.");
         }

         // Null or empty input completes the task at once as success with progress 100. _morefs is
         // left null, so getSubTasks returns null.
         if (ArrayUtils.isEmpty(morefs)) {
            // Set infos values as done.
            _info.startTime = _info.completeTime = Calendar.getInstance();
            _info.state = TaskInfo.State.success;
            _info.progress = 100;
         } else {
            // Set infos values as running.
            _info.startTime = Calendar.getInstance();
            _info.state = TaskInfo.State.running;

            _morefs = morefs;
         }
      }
   }
}
