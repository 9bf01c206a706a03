// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

/**
 * Maps a site's inventory to the paired site's; only its test network mapping type is used.
 */
public interface InventoryMapperBase extends ManagedObject {

   class TestNetworkMapping implements Serializable {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference key;
      public ManagedObjectReference testNetwork;

      public ManagedObjectReference getKey() {
         return key;
      }

      public ManagedObjectReference getTestNetwork() {
         return testNetwork;
      }
   }
}
