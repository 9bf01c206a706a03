package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Pairs a MoRef with whether it is on this site. Unlike most classes here, it has no toString.
 */
public class LocalityMoRefData implements DrData {

   private MoRefData _moRef;
   private boolean _local;

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      this._moRef = moRef;
   }

   /**
    * @return true if the MoRef is on this site and false otherwise
    */
   public boolean isLocal() {
      return _local;
   }

   public void setLocal(boolean local) {
      this._local = local;
   }

}
