// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim.fault;

/**
 * The call came without a logged-in session or a valid token.
 */
public class NotAuthenticated extends NoPermission {

   private static final long serialVersionUID = 1L;

   public NotAuthenticated() {
      super("The session is not authenticated.");
   }
}
