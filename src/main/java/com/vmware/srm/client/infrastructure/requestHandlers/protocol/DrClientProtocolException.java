/*
 * Unchecked exception for client protocol errors; each constructor passes its arguments straight
 * to RuntimeException, so callers never have to declare or catch it.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol;

public class DrClientProtocolException extends RuntimeException {

   private static final long serialVersionUID = -4225713675498065652L;

   public DrClientProtocolException() {
   }

   public DrClientProtocolException(
         String message) {
      super(message);
   }

   public DrClientProtocolException(
         Throwable cause) {
      super(cause);
   }

   public DrClientProtocolException(
         String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * Lets callers turn off suppressed exceptions or the stack trace, as RuntimeException's
    * matching constructor allows.
    */
   public DrClientProtocolException(
         String message, Throwable cause,
         boolean enableSuppression, boolean writableStackTrace) {
      super(message, cause, enableSuppression, writableStackTrace);
   }

}
