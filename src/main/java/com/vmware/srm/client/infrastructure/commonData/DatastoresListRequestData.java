/*
 * Holds the options for a datastore list request: the ServiceInstance reference to query, an
 * optional parent node and storage policy id, and flags. The flags control expanding datastore
 * clusters, keeping only VR-supported datastores, including datastores in maintenance mode and
 * checking a file management privilege. The last two flags default to true and the other two to
 * false. validate requires a vcRef whose type is ServiceInstance, and toString logs every option
 * except the privilege flag.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

public class DatastoresListRequestData implements DrData {
   private MoRefData _vcRef;
   /**
    * Optional; validate checks neither this node nor the storage policy id.
    */
   private MoRefData _parentNode;
   private String _storagePolicyId;
   private boolean _expandDatastoreClusters;
   private boolean _returnVrSupportedOnlyDatastores;
   /**
    * Defaults to true, so maintenance-mode datastores are returned unless a caller turns this off.
    */
   private boolean _returnMaintenanceModeDatastores = true;
   /**
    * Also defaults to true; its getter uses the get prefix rather than is, and toString leaves it
    * out.
    */
   private boolean _checkFileManagementPrivilege = true;

   public MoRefData getVcRef() {
      return _vcRef;
   }

   public void setVcRef(MoRefData _vcRef) {
      this._vcRef = _vcRef;
   }

   public MoRefData getParentNode() {
      return _parentNode;
   }

   public void setParentNode(MoRefData _parentNode) {
      this._parentNode = _parentNode;
   }

   public String getStoragePolicyId() {
      return _storagePolicyId;
   }

   public void setStoragePolicyId(String storagePolicyId) {
      this._storagePolicyId = storagePolicyId;
   }

   public boolean isExpandDatastoreClusters() {
      return _expandDatastoreClusters;
   }

   public void setExpandDatastoreClusters(boolean _expandDatastoreClusters) {
      this._expandDatastoreClusters = _expandDatastoreClusters;
   }

   public boolean isReturnVrSupportedOnlyDatastores() {
      return _returnVrSupportedOnlyDatastores;
   }

   public void setReturnVrSupportedOnlyDatastores(boolean returnVrSupportedOnlyDatastores) {
      _returnVrSupportedOnlyDatastores = returnVrSupportedOnlyDatastores;
   }

   public boolean isReturnMaintenanceModeDatastores() {
      return _returnMaintenanceModeDatastores;
   }

   public void setReturnMaintenanceModeDatastores(boolean returnMaintenanceModeDatastores) {
      _returnMaintenanceModeDatastores = returnMaintenanceModeDatastores;
   }

   public void setCheckFileManagementPrivilege(boolean value) {
      _checkFileManagementPrivilege = value;
   }

   public boolean getCheckFileManagementPrivilege() {
      return _checkFileManagementPrivilege;
   }

   @Override
   public void validate() {
      Validate.notNull(_vcRef, "_vcRef");
      // Compares the MoRef type string exactly and case-sensitively, so a reference of type
      // Datastore fails with "Unexpected MoRef type: Datastore". The notNull check must run first,
      // since calling getType on a null reference would throw NullPointerException instead.
      Validate.isTrue("ServiceInstance".equals(_vcRef.getType()), "Unexpected MoRef type: "
            + _vcRef.getType());
   }

   @Override
   public String toString() {
      return "DatastoresListRequestData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcRef = ", _vcRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_parentNode = ", _parentNode), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_storagePolicyId = ", _storagePolicyId), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_expandDatastoreClusters = ", _expandDatastoreClusters), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_returnVrSupportedOnlyDatastores = ", _returnVrSupportedOnlyDatastores), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_returnMaintenanceModeDatastores = ", _returnMaintenanceModeDatastores), false) + "\n}";
   }
}
