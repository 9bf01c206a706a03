package com.vmware.dr.ui.tools.utilities;

import java.util.function.Supplier;

/**
 * Runs an operation on the first invoke only; later invokes give the same result. An operation
 * that throws is run again on the next invoke.
 */
public class ExecuteOnceOpWrapper<T> {

   private final Supplier<T> _op;
   private Supplier<T> _result;

   public ExecuteOnceOpWrapper(Supplier<T> op) {
      _op = op;
   }

   public synchronized Supplier<T> invoke() {
      if (_result == null) {
         T value = _op.get();
         _result = () -> value;
      }
      return _result;
   }
}
