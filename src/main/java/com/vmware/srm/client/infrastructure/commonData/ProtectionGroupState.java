/*
 * Mirrors the binding enum ProtectionGroup.State as a local enum, with toState and fromState
 * converting by matching names. Each of the 24 constants here has a case in both switches, so
 * converting a local value out with toState and back with fromState returns the value it started
 * from. Adding a constant means adding a case to both methods, otherwise the new value converts to
 * null.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.vim.binding.dr.replication.ProtectionGroup.State;

public enum ProtectionGroupState {
   active,
   deactivating,
   partiallyDeactivated,
   deactivated,
   restoring,
   partiallyRestored,
   shadowing,
   recovering,
   partiallyRecovered,
   recovered,
   demoting,
   partiallyDemoted,
   reversingReplication,
   partiallyReversedReplication,
   reversedReplication,
   reprotectBegun,
   reprotectedDest,
   reprotectedSource,
   terminalRecovering,
   partiallyTerminalRecovered,
   terminalRecovered,
   startingTest,
   testing,
   finishingTest;

   /**
    * Each case returns the binding constant of the same name, so a name missing from the binding
    * fails to compile; with all 24 constants listed, the null default is reached only by a
    * constant added without a case.
    */
   public State toState() {
      switch (this) {
         case active: return State.active;
         case deactivating: return State.deactivating;
         case partiallyDeactivated: return State.partiallyDeactivated;
         case deactivated: return State.deactivated;
         case restoring: return State.restoring;
         case partiallyRestored: return State.partiallyRestored;
         case shadowing: return State.shadowing;
         case recovering: return State.recovering;
         case partiallyRecovered: return State.partiallyRecovered;
         case recovered: return State.recovered;
         case demoting: return State.demoting;
         case partiallyDemoted: return State.partiallyDemoted;
         case reversingReplication: return State.reversingReplication;
         case partiallyReversedReplication: return State.partiallyReversedReplication;
         case reversedReplication: return State.reversedReplication;
         case reprotectBegun: return State.reprotectBegun;
         case reprotectedDest: return State.reprotectedDest;
         case reprotectedSource: return State.reprotectedSource;
         case terminalRecovering: return State.terminalRecovering;
         case partiallyTerminalRecovered: return State.partiallyTerminalRecovered;
         case terminalRecovered: return State.terminalRecovered;
         case startingTest: return State.startingTest;
         case testing: return State.testing;
         case finishingTest: return State.finishingTest;
         default: return null;
      }
   }

   /**
    * A null state throws NullPointerException, as any switch on a null enum does in Java. A
    * binding state with no case below falls to the default and comes back as null, so callers must
    * be ready for a null return.
    */
   public static ProtectionGroupState fromState(State state) {
      switch (state) {
         case active: return active;
         case deactivating: return deactivating;
         case partiallyDeactivated: return partiallyDeactivated;
         case deactivated: return deactivated;
         case restoring: return restoring;
         case partiallyRestored: return partiallyRestored;
         // The reprotect cases sit earlier here than in toState; case order has no effect on the
         // mapping.
         case reprotectBegun: return reprotectBegun;
         case reprotectedDest: return reprotectedDest;
         case reprotectedSource: return reprotectedSource;
         case shadowing: return shadowing;
         case recovering: return recovering;
         case partiallyRecovered: return partiallyRecovered;
         case recovered: return recovered;
         case demoting: return demoting;
         case partiallyDemoted: return partiallyDemoted;
         case reversingReplication: return reversingReplication;
         case partiallyReversedReplication: return partiallyReversedReplication;
         case reversedReplication: return reversedReplication;
         case terminalRecovering: return terminalRecovering;
         case partiallyTerminalRecovered: return partiallyTerminalRecovered;
         case terminalRecovered: return terminalRecovered;
         case startingTest: return startingTest;
         case testing: return testing;
         case finishingTest: return finishingTest;
         default: return null;
      }
   }
}
