/*
 * Extends GroupData with a group's protection relationship: the protected site reference, the
 * protected and recovery site names, the replication type, the recovery status and the protection
 * status. Each enum-valued field has a separate String label field that is set on its own, and no
 * code here links a value to its label. PlanGroupData copies a subset of these fields when it
 * wraps an instance. toString prints every field here, then the GroupData part under super.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RelatedGroupData extends GroupData {
   /**
    * The only reference among the site fields; the two site names are plain strings stored
    * alongside it.
    */
   private MoRefData _protectedSiteRef;
   private String _protectedSiteName;
   private String _recoverySiteName;
   private String _replicationTypeLabel;
   private ReplicationType _replicationType;
   /**
    * Set only through setRecoveryStatus; the PlanGroupData constructor does not carry it over.
    */
   private RecoveryStatus _recoveryStatus;
   private String _recoveryStatusLabel;
   /**
    * The one status that PlanGroupData copies; its label in _statusLabel is not copied with it.
    */
   private GroupStatus _status;
   private String _statusLabel;

   public MoRefData getProtectedSiteRef() {
      return _protectedSiteRef;
   }
   public void setProtectedSiteRef(MoRefData protectedSiteRef) {
      this._protectedSiteRef = protectedSiteRef;
   }
   public String getProtectedSiteName() {
      return _protectedSiteName;
   }
   public void setProtectedSiteName(String protectedSiteName) {
      this._protectedSiteName = protectedSiteName;
   }
   public String getRecoverySiteName() {
      return _recoverySiteName;
   }
   public void setRecoverySiteName(String recoverySiteName) {
      this._recoverySiteName = recoverySiteName;
   }
   public String getReplicationTypeLabel() {
      return _replicationTypeLabel;
   }
   public void setReplicationTypeLabel(String replicationTypeLabel) {
      this._replicationTypeLabel = replicationTypeLabel;
   }
   public ReplicationType getReplicationType() {
      return _replicationType;
   }
   public void setReplicationType(ReplicationType replicationType) {
      this._replicationType = replicationType;
   }
   public RecoveryStatus getRecoveryStatus() {
      return _recoveryStatus;
   }
   public void setRecoveryStatus(RecoveryStatus recoveryStatus) {
      this._recoveryStatus = recoveryStatus;
   }
   public String getRecoveryStatusLabel() {
      return _recoveryStatusLabel;
   }
   public void setRecoveryStatusLabel(String recoveryStatusLabel) {
      this._recoveryStatusLabel = recoveryStatusLabel;
   }
   public GroupStatus getStatus() {
      return _status;
   }
   public void setStatus(GroupStatus status) {
      this._status = status;
   }
   public String getStatusLabel() {
      return _statusLabel;
   }
   public void setStatusLabel(String statusLabel) {
      this._statusLabel = statusLabel;
   }

   @Override
   public String toString() {
      // Has no comma before the super entry, and that entry nests the output of GroupData, which
      // in turn nests the output of InventoryData under its own super entry.
      return "RelatedGroupData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedSiteRef = ", _protectedSiteRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedSiteName = ", _protectedSiteName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoverySiteName = ", _recoverySiteName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationTypeLabel = ", _replicationTypeLabel), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationType = ", _replicationType), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryStatus = ", _recoveryStatus), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryStatusLabel = ", _recoveryStatusLabel), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = ", _status), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_statusLabel = ", _statusLabel), false)
            + StringUtil.indent("\nsuper = " + (super.toString()), false) + "\n}";
   }
}
