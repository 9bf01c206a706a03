// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

/**
 * An object of a recovery server's inventory: its folder, and the ids of the vCenter roles that
 * the session's user holds on it.
 */
public interface ManagedEntity extends ManagedObject {

   @managedObjectType("com.vmware.vim.binding.dr.Folder")
   void getParentEntity(Future<ManagedObjectReference> result);

   void getEffectiveRole(Future<int[]> result);
}
