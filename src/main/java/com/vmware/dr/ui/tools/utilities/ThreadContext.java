package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;

/**
 * Runs tasks with per-thread context set by appliers. The context is set on the calling thread
 * only; work that a task hands to other threads does not see it.
 */
public class ThreadContext {

    /**
     * Runs the task at a thread's entry point (a filter, a listener) with the given context.
     */
    public static <T> T setupContext(Callable<T> task, ContextApplier... appliers) throws Exception {
        return run(task, appliers, 0);
    }

    /**
     * Runs the task with the given context added to what the thread already has.
     */
    public static <T> T extendContext(Callable<T> task, ContextApplier... appliers) throws Exception {
        return run(task, appliers, 0);
    }

    private static <T> T run(Callable<T> task, ContextApplier[] appliers, int index) throws Exception {
        if (index == appliers.length) {
            return task.call();
        }
        return appliers[index].call(() -> run(task, appliers, index + 1));
    }

    private ThreadContext() {
    }
}
