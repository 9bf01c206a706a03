/*
 * Lists the recovery statuses that RelatedGroupData records, from Unknown through test, recovery
 * and reprotect phases.
 */
package com.vmware.srm.client.infrastructure.commonData;

public enum RecoveryStatus {
   // All possible recovery statuses
   Unknown, Cleanup, PartiallyRecovered, Ready, RecoveryComplete, RecoveryInProgress, ReprotectInProgress, PartiallyReprotected, TestComplete, TestInProgress
}
