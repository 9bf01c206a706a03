package com.vmware.srm.client.infrastructure.commonData.mappings;

/**
 * StorageProfile is declared last, so new constants belong after it to keep the existing ordinals.
 */
public enum InventoryMappingType {
   /**
    * Network mapping.
    */
   Network,
   /**
    * Test network mapping.
    */
   TestNetwork,
   /**
    * Resource pool mapping from one site to recovery site.
    */
   ResourcePool,
   /**
    * Folder mapping.
    */
   Folder,
   /**
    * Storage policies mapping.
    */
   StorageProfile,
}
