// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * The caller lacks a privilege for the call.
 */
public class NoPermission extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public NoPermission() {
   }

   public NoPermission(String message) {
      super(message);
   }
}
