package com.vmware.srm.client.infrastructure.init.workflow;

/**
 * DR Init runtime exception which bears specific status code.
 */
public class DrInitException extends RuntimeException {

   /**
    * Code taken from Status: 0 for unknown, otherwise one distinct bit per error.
    */
   public final int statusCode;

   DrInitException(int statusCode, String msg, Throwable cause) {
      super(msg, cause);
      this.statusCode = statusCode;
   }
}
