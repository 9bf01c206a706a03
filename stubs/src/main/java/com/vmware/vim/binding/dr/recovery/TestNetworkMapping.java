// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

/**
 * A recovery plan's test network for a network.
 */
public class TestNetworkMapping implements Serializable {

   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference key;
   private final ManagedObjectReference testNetwork;

   public TestNetworkMapping(ManagedObjectReference key, ManagedObjectReference testNetwork) {
      this.key = key;
      this.testNetwork = testNetwork;
   }

   public ManagedObjectReference getKey() {
      return key;
   }

   public ManagedObjectReference getTestNetwork() {
      return testNetwork;
   }
}
