package com.vmware.srm.client.infrastructure.commonData;

/**
 * Kind of change applied to an object: creation, modification or deletion.
 */
public enum MutationType {
   /**
    * Ordinals follow this order, so reordering changes ordinal() and compareTo results.
    */
   Create,
   Modify,
   Delete
}
