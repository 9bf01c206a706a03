package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

public enum ReplicationType implements DrData {
   /**
    * Unknown is declared first, so its ordinal is 0; inserting a constant before it shifts every
    * ordinal.
    */
   Unknown,
   /**
    * Array based replication
    */
   Abr,
   /**
    * Host based replication
    */
   Hbr,
   /**
    * Storage Policy replication
    */
   Sp,
   /**
    * vVol replication
    */
   Vvol
}
