package com.vmware.dr.ui.tools.reactive.impl.utils;

/**
 * Turns throwables into the exceptions that promises and streams carry.
 */
public final class Exceptions {

   private Exceptions() {
   }

   /**
    * The throwable itself if it is an exception; otherwise a RuntimeException caused by it.
    */
   public static Exception wrap(Throwable throwable) {
      return throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable);
   }
}
