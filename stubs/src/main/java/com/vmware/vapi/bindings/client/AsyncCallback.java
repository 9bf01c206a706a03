// Stand-in for the SDK class of the same name.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.std.Progress;

/**
 * Receives the outcome of an asynchronous vAPI call: its result or its error.
 */
public abstract class AsyncCallback<T> {

   public abstract void onProgress(Progress progress);

   public abstract void onResult(T result);

   public abstract void onError(RuntimeException error);
}
