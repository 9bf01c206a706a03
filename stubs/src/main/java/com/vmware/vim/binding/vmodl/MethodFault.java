// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vmodl;

/**
 * A fault that a server method reports.
 */
public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public MethodFault() {
   }

   public MethodFault(String message) {
      super(message);
   }
}
