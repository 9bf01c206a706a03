// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * A folder of protection groups or recovery plans, and its peer on the paired site.
 */
public interface Folder extends ManagedEntity {

   class PeerInfo implements Serializable {
      private static final long serialVersionUID = 1L;

      @managedObjectType("com.vmware.vim.binding.dr.Folder")
      public ManagedObjectReference folder;
   }

   void getName(Future<String> result);

   @managedObjectType("com.vmware.vim.binding.dr.ManagedEntity")
   void getChildEntity(Future<ManagedObjectReference[]> result);

   void getPeer(Future<PeerInfo> result);
}
