package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facility for tracking a long running task locally.
 */
public class FakeTaskImpl implements FakeTask {

   private static final Logger LOGGER = LoggerFactory.getLogger(FakeTaskImpl.class);

   /** Managed object reference associated with the {@link com.vmware.vim.binding.vim.Task}. */
   private final ManagedObjectReference _moref;

   /** Associated task info. */
   final TaskInfo _info;

   /**
    * Creates a {@link FakeTaskImpl} object associated with the specified {@link ManagedObjectReference}.
    *
    * @param moref
    *           Managed object reference for the task to be tracked.
    */
   FakeTaskImpl(final ManagedObjectReference moref) {
      if (moref == null) {
         throw new IllegalArgumentException("moref");
      }

      // isEmpty covers a null value, so startsWith is never called on null. Only morefs built by
      // FakeTaskFactory.createMoRef pass this check.
      if (StringUtils.isEmpty(moref.getValue()) || !moref.getValue().startsWith("srm-fake-task")) {
         throw new IllegalArgumentException("Moref is not a fake task moref.");
      }

      // Saves the associated moref.
      _moref = moref;

      // Starts the task info.
      _info = TaskUtil.createInitialTaskInfo(moref);
   }

   /** {@inheritDoc} */
   public void getValue(final Future<CustomFieldsManager.Value[]> future) {
      throw new NotImplemented();
   }

   /** {@inheritDoc} */
   public void getAvailableField(Future<CustomFieldsManager.FieldDef[]> future) {
      throw new NotImplemented();
   }

   /** {@inheritDoc} */
   public void setCustomValue(String key, String value, Future<Void> future) {
      throw new NotImplemented();
   }

   /** {@inheritDoc} */
   @Override
   public ManagedObjectReference _getRef() {
      // Return fresh moref every time
      return ClientUtils.createMoRef(_moref.getType(), _moref.getValue(), _moref.getServerGuid());
   }

   /** {@inheritDoc} */
   @Override
   public void getInfo(final Future<TaskInfo> future) {
      // This read is not synchronized, unlike the mutators, which all lock on this.
      future.set(_info);
   }

   /** {@inheritDoc} */
   public void cancel(final Future<Void> future) {
      try {
         // NotSupported and InvalidState are delivered through the future instead of thrown.
         // future.set() is reached only when the cancel took effect.
         cancel();
      } catch (Exception e) {
         future.setException(e);
         return;
      }

      future.set();
   }

   /**
    * Cancel task if it's not in completed state.
    * <p>
    * <b>Note:</b> This is a synchronous method. This method should not be used directly. Instead clients should call the
    * {@link #cancel(Future)} method or its asynchronous equivalent (or the method on the underlying managed object
    * directly).
    *
    * @throws InvalidState
    *            If the task has already completed or is not in a cancellable state; a fault will be thrown notifying
    *            that the task is not in a cancellable state.
    * @throws NotSupported
    *            If the task does not support cancellation.
    */
   private void cancel() throws InvalidState {
      synchronized (this) {
         // This check comes first, so a non-cancelable task reports NotSupported even when it has
         // already completed.
         if (!_info.cancelable) {
            throw new NotSupported();
         }

         if (_info.cancelled || TaskInfo.State.success.equals(_info.state) || TaskInfo.State.error.equals(_info.state)) {
            // Task already in completed state.
            throw new InvalidState();
         }

         // Any state other than running or queued is treated as not cancellable.
         if (!TaskInfo.State.running.equals(_info.state) && !TaskInfo.State.queued.equals(_info.state)) {
            // Task not in cancellable state.
            throw new InvalidState();
         }

         // Move task to Error state.
         _info.cancelled = true;
         // Cancellation is recorded as the error state with a RequestCanceled fault. Any later
         // setState therefore throws InvalidState, like any other terminal state.
         _info.state = TaskInfo.State.error;
         _info.error = new RequestCanceled();

         LOGGER.info("[{}]: Task cancelled.", _moref);
         // Every mutator calls notifyAll on this monitor after a change, so threads waiting on the
         // task wake up on any update.
         this.notifyAll();
      }
   }

   /** {@inheritDoc} */
   @Override
   public void UpdateProgress(int percentDone, Future<Void> future) {
      try {
         updateProgress(percentDone);
      } catch (Exception e) {
         future.setException(e);
         return;
      }

      future.set();
   }

   /**
    * Updates the progress of the associated task.
    * <p>
    * <b>Note:</b> This is a synchronous method. This method should not be used directly. Instead clients should call the
    * {@link #UpdateProgress(int, Future)} method or its asynchronous equivalent (or the method on the underlying
    * managed object directly).
    *
    * @param percentDone
    *           Percentage of the task completion.
    * @throws InvalidState
    *            If the task is not in a running state.
    */
   private void updateProgress(final int percentDone) throws InvalidState {
      synchronized (this) {
         // Progress is accepted only while running. A queued multi-task rejects updates until its
         // sub-tasks are set.
         if (!TaskInfo.State.running.equals(_info.state)) {
            throw new InvalidState();
         }

         int percent = percentDone;

         // Accept only values between 0 to 100. If value is outside interval, use the
         // limit for the interval.
         if (percent > 100) {
            percent = 100;
         } else if (percent < 0) {
            percent = 0;
         }

         LOGGER.info("[{}]: Updated task progress to: {}%", _moref, percent);
         _info.progress = percent;

         this.notifyAll();
      }
   }

   /** {@inheritDoc} */
   @Override
   public void setState(final TaskInfo.State state, final Object result, final Exception fault, final Future<Void> future) {
      try {
         setState(state, result, fault);
      } catch (Exception e) {
         future.setException(e);
         return;
      }

      future.set();
   }

   /**
    * Sets the state of the task. Move the task into the
    * {@link com.vmware.vim.binding.vim.TaskInfo.State#success success} or
    * {@link com.vmware.vim.binding.vim.TaskInfo.State#error error} states. The fault and result object sets the
    * respective properties in the {@link com.vmware.vim.binding.vim.TaskInfo TaskInfo}.
    * <p>
    * <b>Note:</b> This is a synchronous method. This method should not be used directly. Instead clients should call the
    * {@link #setState(com.vmware.vim.binding.vim.TaskInfo.State, Object, Exception, com.vmware.vim.vmomi.core.Future)}
    * method or its asynchronous equivalent (or the method on the underlying managed object directly).
    *
    * @param state
    *           Tracks the state of the task.
    * @param result
    *           An Object that represents the content of a successful task, possibly null.
    * @param fault
    *           The fault of a failed task, possibly null.
    * @throws InvalidState
    *            If the task is in a terminal state, or a result/fault is given for a non-matching state.
    */
   private void setState(final TaskInfo.State state, final Object result, final Exception fault) throws InvalidState {
      // Verify data.
      if (result != null && !TaskInfo.State.success.equals(state)) {
         // A result is only allowed for the success state.
         throw new InvalidState();
      }

      // Argument checks run before taking the lock, so a mismatched result or fault fails even
      // when the task is still active.
      if (fault != null && !TaskInfo.State.error.equals(state)) {
         // A fault is only allowed for the error state.
         throw new InvalidState();
      }

      synchronized (this) {
         // success and error are final. This includes tasks moved to error by cancel.
         if (TaskInfo.State.success.equals(_info.state) || TaskInfo.State.error.equals(_info.state)) {
            // Task already in completed state.
            throw new InvalidState();
         }

         final TaskInfo.State oldState = _info.state;

         // Update task info.
         _info.state = state;
         // Moving to a non-terminal state such as running only replaces the state. Progress,
         // result and completeTime are left as they were.
         if (TaskInfo.State.error.equals(state)) {
            _info.error = fault;
            _info.completeTime = Calendar.getInstance();
            _info.progress = 100;
         } else if (TaskInfo.State.success.equals(state)) {
            _info.result = result;
            _info.completeTime = Calendar.getInstance();
            _info.progress = 100;
         }

         LOGGER.info("[{}]: Task state changed from [{}] to [{}].", _moref, oldState, _info.state);

         if (TaskInfo.State.error.equals(_info.state)) {
            // The fault has no matching placeholder, so SLF4J logs it as a throwable with its
            // stack trace.
            LOGGER.error("[{}]: ", _moref, _info.error);
         }

         this.notifyAll();
      }
   }

   /** {@inheritDoc} */
   public void UpdateDescription(final LocalizableMessage description, final Future<Void> future) {
      // There is no failure path here, so the future is always set.
      updateDescription(description);
      future.set();
   }

   /**
    * Update the description of the task.
    *
    * @param description
    *           The task description.
    */
   private void updateDescription(final LocalizableMessage description) {
      synchronized (this) {
         _info.description = description;

         this.notifyAll();
      }
   }

   /** {@inheritDoc} */
   @Override
   public void updateEntityName(final String name) {
      synchronized (this) {
         _info.entityName = name;

         this.notifyAll();
      }
   }

   /** {@inheritDoc} */
   @Override
   public void updateEntity(ManagedObjectReference moref) {
      synchronized (this) {
         _info.entity = moref;

         this.notifyAll();
      }
   }
}
