// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

/**
 * An object of a vCenter server's inventory: its name, its parent and its tags.
 */
public interface ManagedEntity extends ManagedObject {

   void getName(Future<String> result);

   @managedObjectType("com.vmware.vim.binding.vim.ManagedEntity")
   void getParent(Future<ManagedObjectReference> result);

   void getTag(Future<Tag[]> result);
}
