// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso.client.exception;

/**
 * A token whose signature, times or form are not valid.
 */
public class InvalidTokenException extends SsoException {

   private static final long serialVersionUID = 1L;

   public InvalidTokenException(String message) {
      super(message);
   }

   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
