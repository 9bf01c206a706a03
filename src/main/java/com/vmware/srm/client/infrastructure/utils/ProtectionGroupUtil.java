/*
 * Classifies the states of protection groups and protected VMs as belonging to the protected site
 * (true) or not (false). Each check names every state it handles and throws
 * IllegalArgumentException for any other constant, so a new state must be placed in one list or
 * the other.
 */
package com.vmware.srm.client.infrastructure.utils;

import com.vmware.srm.client.infrastructure.commonData.ProtectionGroupState;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;

public class ProtectionGroupUtil {
   public static boolean isProtectionGroupInProtectedSiteState(ProtectionGroup.State state) {
      boolean result = false;
      // States that belong to the protected site
      switch (state) {
      case active:
      case deactivating:
      case partiallyDeactivated:
      case deactivated:
      case restoring:
      case partiallyRestored:
      case reprotectBegun:
      // reprotectedSource and reversedReplication count as protected-site for a group.
      case reprotectedSource:
      case reversedReplication:
         result = true;
         break;
      case shadowing:
      case recovering:
      case partiallyRecovered:
      case recovered:
      case demoting:
      case partiallyDemoted:
      case reversingReplication:
      case partiallyReversedReplication:
      case reprotectedDest:
      case terminalRecovering:
      case partiallyTerminalRecovered:
      case terminalRecovered:
      case startingTest:
      case testing:
      case finishingTest:
         result = false;
         break;
      default:
         throw new IllegalArgumentException(
               String.format("Unsupported state - [%s].", state));
      }

      return result;
   }

   public static boolean isProtectionGroupInProtectedSiteState(ProtectionGroupState customState) {
      // The custom state is converted with toState and then follows the same group rules.
      return isProtectionGroupInProtectedSiteState(customState.toState());
   }

   public static boolean isProtectedVmInProtectedSiteState(ProtectedVm.State state) {
      if (state == null) {
         return false;
      }

      boolean result = false;
      // States that belong to the protected site
      switch (state) {
      case active:
      case deactivating:
      case partiallyDeactivated:
      case deactivated:
      case restoring:
      case partiallyRestored:
      case reprotectBegun:
         result = true;
         break;
      case shadowing:
      case recovering:
      case partiallyRecovered:
      case recovered:
      case demoting:
      case partiallyDemoted:
      case reversingReplication:
      case partiallyReversedReplication:
      // Unlike the group check, a VM in reversedReplication is counted as off the protected site.
      case reversedReplication:
      case terminalRecovering:
      case partiallyTerminalRecovered:
      case terminalRecovered:
      case startingTest:
      case testing:
      case finishingTest:
         result = false;
         break;
      default:
         throw new IllegalArgumentException(String.format("Unsupported state - [%s].", state));
      }

      return result;
   }
}
