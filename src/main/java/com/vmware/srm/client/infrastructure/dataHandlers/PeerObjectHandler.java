/*
 * Maps an SRM managed-object reference to its peer object by reading a peer property through the
 * property collector. Replication and recovery folder types are first rewritten to the generic
 * DrFolder type, so one folder property serves both. The returned reference keeps the caller's
 * original type. getPeerProperty chooses the property by type and rejects any other type.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.FOLDER;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

@DrInputType(MoRefData.class)
public class PeerObjectHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(
         DrData input,
         SrmRequestContext context) {
      MoRefData moRef = (MoRefData) input;
      String type = moRef.getType();

      // Both folder subtypes are queried as DrFolder because getPeerProperty has a case only for
      // the generic type. For example, a DrRecoveryFolder with value v becomes DrFolder v on the
      // same server guid.
      if (type.equals("DrReplicationFolder") || type.equals("DrRecoveryFolder")) {
         moRef = new MoRefData("DrFolder", moRef.getValue(), moRef.getServerGuid());
      }

      // The property value is cast to ManagedObjectReference. It is rebuilt with the type captured
      // before the rewrite, so a DrRecoveryFolder input yields a DrRecoveryFolder peer rather than
      // a DrFolder.
      return PCUtil
            .retrieveProperty(context.view(),
                  moRef,
                  getPeerProperty(moRef))
            .thenApply(
                  moRefPeer -> new MoRefData(type,
                        ((ManagedObjectReference) moRefPeer).getValue(),
                        ((ManagedObjectReference) moRefPeer).getServerGuid()));
   }

   private String getPeerProperty(ManagedObjectReference moRef) {
      // Any type outside these four cases throws IllegalArgumentException. Because getPeerProperty
      // is evaluated as an argument inside handle, the exception is thrown synchronously rather
      // than returned as a failed promise.
      switch (moRef.getType()) {
      case ("DrReplicationVmProtectionGroup"):
      // For having the data from the same type as VPG:
      case ("DrReplicationStorageProfileProtectionGroup"):
         return VM_PROTECTION_GROUP.PEER_.GROUP;
      case ("DrRecoveryRecoveryPlan"):
         return RECOVERY_PLAN.PEER_.PLAN;
      case ("DrFolder"):
         return FOLDER.PEER_.FOLDER;
      default:
         throw new IllegalArgumentException("Unknown moRef type");
      }
   }
}
