// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso.client.exception;

/**
 * A failure of the SSO client.
 */
public class SsoException extends Exception {

   private static final long serialVersionUID = 1L;

   public SsoException(String message) {
      super(message);
   }

   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
