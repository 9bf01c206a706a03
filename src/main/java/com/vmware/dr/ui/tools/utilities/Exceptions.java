package com.vmware.dr.ui.tools.utilities;

public class Exceptions {

   /**
    * Returns the error itself when it is unchecked, otherwise wraps it.
    */
   public static RuntimeException getRuntimeException(Throwable t) {
      if (t instanceof RuntimeException) {
         return (RuntimeException) t;
      }
      return new RuntimeException(t);
   }

   private Exceptions() {
   }
}
