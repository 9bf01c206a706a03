/*
 * Implements TaskHandle as a promise that also records the task's start time, key and a progress
 * value that only rises. Until the promise settles, getTaskInfo builds a fresh initial TaskInfo
 * from those fields. setResult and setError each build a final TaskInfo, and the one call that
 * wins the promise publishes it and completes the progress stream. Progress listeners get an
 * immediate event, one event per raise, and a final one when the handle settles.
 */
package com.vmware.srm.client.infrastructure.tasks.create.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.tasks.create.TaskHandle;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The task handle enables the user to track the state of an asynchronous long
 * running task in VC or SRMS.
 */
public class TaskHandleImpl<T> extends PromiseImpl<T> implements
      TaskHandle<T> {
   /**
    * Current progress from 0 to 100, changed only by compare-and-set so that concurrent raises
    * never lower it.
    */
   private final AtomicInteger _progress;
   private final ManagedObjectReference _moRef;
   private final Calendar _startTime;
   /**
    * Set before completion so that the final TaskInfo carries the key.
    */
   private volatile String _key;
   /**
    * Final TaskInfo, null until a completion or failure wins the promise.
    */
   private volatile TaskInfo _result;

   /**
    * Already resolved promise merged into the progress stream so that a new listener gets one
    * event right away.
    */
   private static final Promise<Void> FIRST_EVENT = Promises
         .resolve(null);

   private final StreamImpl<Void> _progressChanged;


   /**
    * Constructor.
    * @param moRef - task reference.
    */
   public TaskHandleImpl(ManagedObjectReference moRef) {
      _progress = new AtomicInteger(0);
      _startTime = Calendar.getInstance();
      _progressChanged = new StreamImpl<Void>();
      _moRef = moRef;
   }

   @Override
   public ManagedObjectReference getRef() {
      return _moRef;
   }

   @Override
   public TaskInfo getTaskInfo() {
      TaskInfo result = _result;
      // the promise may be complete before the final TaskInfo is published
      if (result == null && isComplete()) {
         // Yields in a loop until the winning setResult or setError stores its TaskInfo, which
         // happens just after the promise itself is settled.
         do {
            Thread.yield();
            result = _result;
         } while (result == null);
      }

      if (result != null) {
         return result;
      } else {
         // Before settling, a new TaskInfo is built on each call, so changes made to it are not
         // kept.
         result = TaskUtil.createInitialTaskInfo(_moRef);
         result.setStartTime(_startTime);
         result.setProgress(_progress.get());
         result.setKey(_key);
         return result;
      }
   }

   @Override
   public void setKey(String key) {
      _key = key;
   }

   @Override
   public boolean setProgress(Integer progress) {
      // Null counts as 0. Example: with progress at 40, a value of 60 raises it and publishes an
      // event, 40 returns true without an event, and 30 returns false.
      progress = progress == null ? 0 : progress;
      int current;
      while ((current = _progress.get()) < progress) {
         if (_progress.compareAndSet(current, progress)) {
            _progressChanged.publishNext(null);
            return true;
         }
      }
      return current == progress;
   }

   @Override
   public boolean complete(T result) {
      return setResult(result);
   }

   @Override
   public boolean fail(Exception exc) {
      return setError(exc);
   }

   @Override
   public void cancel() {
      // Cancellation is a failure with TaskCancelledException, which setError records as cancelled
      // in the final TaskInfo.
      setError(new TaskCancelledException(this));
   }

   @Override
   public boolean isCancelled() {
      // Reads the cancelled flag of whatever getTaskInfo returns; setError sets that flag for
      // TaskCancelledException.
      return getTaskInfo().isCancelled();
   }

   @Override
   public Stream<Void> getProgressChanged() {
      // The merge adds the immediate first event, plus one more event derived from materialize()
      // when the handle settles.
      return _progressChanged.merge(FIRST_EVENT,
            materialize().thenApply(ignored -> null));
   }

   @Override
   public boolean setResult(T value) {
      // Progress goes to 100 before the promise is tried, so it rises even when this call loses to
      // an earlier completion.
      setProgress(100);
      TaskInfo ti = new TaskInfo();
      ti.descriptionId = "";
      ti.task = _moRef;
      ti.progress = 100;
      ti.state = TaskInfo.State.success;
      ti.startTime = _startTime;
      ti.completeTime = Calendar.getInstance();
      ti.result = value;
      ti.key = _key;
      // Only the call that settles the promise stores its TaskInfo and ends the progress stream; a
      // losing call returns false and its TaskInfo is dropped.
      if (super.setResult(value)) {
         _result = ti;
         _progressChanged.publishComplete();
         return true;
      }

      return false;
   }

   @Override
   public boolean setError(Exception err) {
      setProgress(100);
      TaskInfo ti = new TaskInfo();
      ti.descriptionId = "";
      ti.task = _moRef;
      ti.progress = 100;
      ti.state = TaskInfo.State.error;
      ti.startTime = _startTime;
      ti.completeTime = Calendar.getInstance();
      ti.error = err;
      ti.cancelled = (err instanceof TaskCancelledException);
      ti.key = _key;
      if (super.setError(err)) {
         _result = ti;
         _progressChanged.publishComplete();
         return true;
      }
      return false;
   }

}
