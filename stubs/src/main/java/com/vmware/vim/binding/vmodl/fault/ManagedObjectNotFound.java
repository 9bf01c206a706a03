// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * The server has no object by this reference.
 */
public class ManagedObjectNotFound extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(ManagedObjectReference obj) {
      super("The object " + obj + " has already been deleted or has not been completely created");
      this.obj = obj;
   }

   public ManagedObjectReference getObj() {
      return obj;
   }
}
