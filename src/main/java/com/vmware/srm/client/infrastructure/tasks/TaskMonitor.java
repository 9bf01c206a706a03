/*
 * Turns a VMOMI Task into a Promise by polling its TaskInfo. Start sends the first getInfo with a
 * MonitorFuture, and when that future completes it calls onTaskInfoComplete. That method settles
 * the promise on error or success; otherwise it schedules another getInfo on a shared executor
 * about DELAY ms after the previous request began.
 */
package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitors a task with the intent to create a Promise instance for it.
 */
public class TaskMonitor<T> {
   /**
    * Records its creation time, taken just before its getInfo request is sent, so the next poll is
    * spaced from the start of the request.
    */
   private class MonitorFuture extends BlockingFuture<TaskInfo> {
      final long creationTime = System.currentTimeMillis();

      @Override
      public void set(
            TaskInfo ret) {
         super.set(ret);
         onTaskInfoComplete(this, ret, null);
      }

      @Override
      public void setException(
            Exception fault) {
         super.setException(fault);
         onTaskInfoComplete(this, null, fault);
      }
   }

   private static ScheduledExecutorService EXEC = Utils.getScheduledExecutor();

   private long DELAY = 150;

   private final Task _task;
   private final PromiseImpl<T> _promise;
   private final AtomicBoolean _started = new AtomicBoolean(false);

   public TaskMonitor(Task task) {
      if (task == null) {
         throw new IllegalArgumentException("task");
      }

      this._task = task;
      this._promise = new PromiseImpl<>();
   }

   @Deprecated
   public Promise<T> start() {
      // compareAndSet lets only the first caller start polling; a second call, even from another
      // thread, gets IllegalStateException.
      if (!this._started.compareAndSet(false, true)) {
         throw new IllegalStateException("Already started.");
      }

      this._task.getInfo(new MonitorFuture());
      return this._promise;
   }

   @SuppressWarnings("unchecked")
   private void onTaskInfoComplete(
         MonitorFuture future,
         TaskInfo info,
         Exception err) {
      // A transport failure takes precedence; otherwise an error reported inside TaskInfo fails
      // the promise.
      final Exception taskError = err == null ? info.getError() : err;
      if (taskError != null) {
         this._promise.setError(taskError);
         return;
      }

      TaskInfo.State state = info.getState();
      if (state == TaskInfo.State.success) {
         this._promise.setResult((T) info.getResult());
         return;
      }

      // poll again, keeping roughly DELAY ms between requests
      long now = System.currentTimeMillis();
      // Example: a reply 40 ms after the request gives a 110 ms wait; a reply after 200 ms gives a
      // delay of -50, which the executor treats as running at once.
      long elapsed = now - future.creationTime;
      EXEC.schedule(new Runnable() {
         @Override
         public void run() {
            _task.getInfo(new MonitorFuture());
         }
      }, DELAY - elapsed, TimeUnit.MILLISECONDS);
   }
}
