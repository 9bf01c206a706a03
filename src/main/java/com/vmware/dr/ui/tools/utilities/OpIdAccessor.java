package com.vmware.dr.ui.tools.utilities;

import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;

import org.slf4j.MDC;

import java.util.concurrent.Callable;

/**
 * The id of the operation the current thread works on. It is kept in the log context under
 * {@link #OP_ID_KEY}, so log lines carry it.
 */
public class OpIdAccessor {

   public static final String OP_ID_KEY = "opId";

   /**
    * Returns the current op id, or null outside any operation.
    */
   public static String get() {
      return MDC.get(OP_ID_KEY);
   }

   public static <T> Callable<T> withOpId(Callable<T> task, String opId) {
      return LogContextSetter.withLogContext(task, OP_ID_KEY, opId);
   }

   public static Runnable withOpId(Runnable task, String opId) {
      return LogContextSetter.withLogContext(task, OP_ID_KEY, opId);
   }

   private OpIdAccessor() {
   }
}
