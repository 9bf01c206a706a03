// Stand-in for the SDK's vmomi Future: the callback an asynchronous vmomi call completes.
package com.vmware.vim.vmomi.core;

/**
 * Receives the outcome of an asynchronous call: its result or its failure.
 */
public interface Future<T> {

   void set(T result);

   void setException(Exception error);
}
