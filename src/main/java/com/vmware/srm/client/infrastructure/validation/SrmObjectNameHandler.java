/*
 * Reads the name property of the object that a MoRefData input refers to and answers it as
 * StringDrData. getNameProperty picks the property path from the object's type, and
 * PCUtil.retrieveProperty fetches that property through the context's view.
 */
package com.vmware.srm.client.infrastructure.validation;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

/**
 * Answers the name of an SRM object: a protection group, a recovery plan or a folder. Name
 * validation dispatches it as "getSrmObjectName" in edit mode.
 */
@DrInputType(MoRefData.class)
public class SrmObjectNameHandler implements FreeRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {
      // Input of any other type fails here with a ClassCastException.
      MoRefData moRef = (MoRefData) input;
      String nameProperty = getNameProperty(moRef.getType());
      return PCUtil.<String>retrieveProperty(context.view(), moRef, nameProperty)
            .thenApply(StringDrData::new);
   }

   private static String getNameProperty(String type) {
      // Both protection group types read their name from the basic settings, and recovery plans
      // read it from the info. Every other type, folders included, reads the plain name property.
      // A null type throws a NullPointerException from the switch.
      switch (type) {
         case "DrReplicationVmProtectionGroup":
         case "DrReplicationStorageProfileProtectionGroup":
            return PROTECTION_GROUP.BASIC_SETTINGS_.NAME;
         case "DrRecoveryRecoveryPlan":
            return RECOVERY_PLAN.INFO_.NAME;
         default:
            return "name";
      }
   }
}
