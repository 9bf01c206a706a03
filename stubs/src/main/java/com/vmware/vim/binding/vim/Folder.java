// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

/**
 * A folder of a vCenter server's inventory.
 */
public interface Folder extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.ManagedEntity")
   void getChildEntity(Future<ManagedObjectReference[]> result);
}
