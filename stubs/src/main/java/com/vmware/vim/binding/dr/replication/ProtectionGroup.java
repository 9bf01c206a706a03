// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.dr.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * A protection group: its name, and its peer on the paired site.
 */
public interface ProtectionGroup extends ManagedEntity {

   enum State {
      active, deactivating, partiallyDeactivated, deactivated, restoring, partiallyRestored, shadowing,
      recovering, partiallyRecovered, recovered, demoting, partiallyDemoted, reversingReplication,
      partiallyReversedReplication, reversedReplication, reprotectBegun, reprotectedDest, reprotectedSource,
      terminalRecovering, partiallyTerminalRecovered, terminalRecovered, startingTest, testing, finishingTest
   }

   class BasicSettings implements Serializable {
      private static final long serialVersionUID = 1L;

      public String name;
   }

   class PeerInfo implements Serializable {
      private static final long serialVersionUID = 1L;

      @managedObjectType("com.vmware.vim.binding.dr.replication.ProtectionGroup")
      public ManagedObjectReference group;
   }

   void getBasicSettings(Future<BasicSettings> result);

   void getPeer(Future<PeerInfo> result);
}
