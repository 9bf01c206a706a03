/*
 * Lets a managed object reference travel as DrData and adds validate(), which requires type, value
 * and server GUID to be set.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.Validate;

/**
 * Wrapper around ManagedObjectReference to include validation.
 */
public class MoRefData extends ManagedObjectReference implements DrData {

   private static final long serialVersionUID = 2500019809309587478L;

   public MoRefData() {
   }

   public MoRefData(String type, String value) {
      super(type, value);
   }

   public MoRefData(String type, String value, String serverGuid) {
      super(type, value, serverGuid);
   }

   /**
    * Copies type, value and GUID from another reference; a null argument throws
    * NullPointerException, and the copy is not checked until validate() runs.
    */
   public MoRefData(ManagedObjectReference moRef) {
      this(moRef.getType(), moRef.getValue(), moRef.getServerGuid());
   }

   /**
    * Checks run GUID, then type, then value; the first null throws IllegalArgumentException with
    * its message.
    */
   public void validate() {
      Validate.notNull(getServerGuid(), "MoRef GUID is null");
      Validate.notNull(getType(), "MoRef type is null");
      Validate.notNull(getValue(), "MoRef value is null");
   }

}
