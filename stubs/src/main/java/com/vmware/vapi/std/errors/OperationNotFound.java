// Stand-in for the SDK class of the same name.
package com.vmware.vapi.std.errors;

/**
 * The server has no such operation.
 */
public class OperationNotFound extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public OperationNotFound(String message) {
      super(message);
   }
}
