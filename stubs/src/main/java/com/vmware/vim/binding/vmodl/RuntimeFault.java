// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vmodl;

/**
 * A fault that any server method may report.
 */
public class RuntimeFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }
}
