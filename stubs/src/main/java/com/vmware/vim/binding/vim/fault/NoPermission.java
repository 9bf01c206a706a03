// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * The caller lacks a privilege for the call.
 */
public class NoPermission extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference object;
   private String privilegeId;

   public NoPermission() {
   }

   public NoPermission(String message) {
      super(message);
   }

   /**
    * The user lacks the privilege on the object.
    */
   public NoPermission(ManagedObjectReference object, String privilegeId) {
      this.object = object;
      this.privilegeId = privilegeId;
   }

   public ManagedObjectReference getObject() {
      return object;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }
}
