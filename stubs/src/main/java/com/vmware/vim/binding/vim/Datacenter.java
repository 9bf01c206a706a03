// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

/**
 * A datacenter: its network folder and its networks.
 */
public interface Datacenter extends ManagedEntity {

   @managedObjectType("com.vmware.vim.binding.vim.Folder")
   void getNetworkFolder(Future<ManagedObjectReference> result);

   @managedObjectType("com.vmware.vim.binding.vim.Network")
   void getNetwork(Future<ManagedObjectReference[]> result);
}
