/*
 * Lists the protection group statuses, from Unknown through configuring, test, recovery and
 * reprotect phases to Ready and Loading.
 */
package com.vmware.srm.client.infrastructure.commonData;

public enum GroupStatus {
   // All possible protection group statuses
   Unknown,
   OK,
   NotConfigured,
   ConfiguringProtection,
   RemovingProtection,
   RestoringPlaceholders,
   OperationsInProgress,
   Testing,
   TestComplete,
   CleaningUp,
   Recovering,
   PartiallyRecovered,
   Recovered,
   Reprotecting,
   PartiallyReprotected,
   Ready,
   Loading
}
