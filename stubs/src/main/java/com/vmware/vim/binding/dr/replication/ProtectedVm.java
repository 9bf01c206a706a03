// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A virtual machine of a protection group; only its state enumeration is used.
 */
public interface ProtectedVm extends ManagedObject {

   enum State {
      active, deactivating, partiallyDeactivated, deactivated, restoring, partiallyRestored, shadowing,
      recovering, partiallyRecovered, recovered, demoting, partiallyDemoted, reversingReplication,
      partiallyReversedReplication, reversedReplication, reprotectBegun, terminalRecovering,
      partiallyTerminalRecovered, terminalRecovered, startingTest, testing, finishingTest
   }
}
