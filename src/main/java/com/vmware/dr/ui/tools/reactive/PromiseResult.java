package com.vmware.dr.ui.tools.reactive;

/**
 * The outcome of a {@link Promise}: its result or its error.
 */
public final class PromiseResult<T> {
   private final boolean _successful;
   private final T _result;
   private final Exception _error;

   PromiseResult(boolean successful, T result, Exception error) {
      _successful = successful;
      _result = result;
      _error = error;
   }

   public boolean isSuccessful() {
      return _successful;
   }

   public T getResult() {
      return _result;
   }

   public Exception getError() {
      return _error;
   }
}
