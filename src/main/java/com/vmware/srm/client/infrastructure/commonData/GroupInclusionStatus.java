package com.vmware.srm.client.infrastructure.commonData;

/**
 * PlanGroupData.groupInclusionStatus holds one of these and is null until assigned.
 */
public enum GroupInclusionStatus {
   // All possible inclusion statuses of a group in a plan
   INCLUDED, EXCLUDED, TO_ADD, TO_REMOVE
}
