// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso.client.exception;

/**
 * The STS refused the credentials.
 */
public class AuthenticationFailedException extends SsoException {

   private static final long serialVersionUID = 1L;

   public AuthenticationFailedException(String message) {
      super(message);
   }

   public AuthenticationFailedException(String message, Throwable cause) {
      super(message, cause);
   }
}
