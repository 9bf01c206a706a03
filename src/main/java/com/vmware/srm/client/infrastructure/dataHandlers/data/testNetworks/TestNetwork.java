/*
 * Holds, as a DrData value, a datacenter given by reference, name and display name, one recovery
 * network and one test network each given by reference, name and NSX flag, and an array of
 * NetworkInfo for the recovery networks on offer. The network fields carry the same three pieces
 * as NetworkInfo but sit flat on this class instead of in nested NetworkInfo objects, so they are
 * read and written one field at a time. The class only stores what the setters give it, with no
 * checks or copying, and its toString lists every field for logging.
 */
package com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class TestNetwork implements DrData {
   /**
    * The datacenter is held both as a reference and as a name; the setters do not keep the two in
    * step, so callers must set both.
    */
   private MoRefData _datacenterRef;
   private String _displayName;
   private String _datacenterName;

   /**
    * The recovery side; its three fields mirror NetworkInfo's reference, name and flag but are
    * stored flat here and must be set one by one.
    */
   private MoRefData _recoveryNetworkRef;
   private String _recoveryNetworkName;
   /**
    * Primitive flags default to false, so an object that was never given NSX data reports both
    * networks as not NSX backed.
    */
   private boolean _recoveryNetworkNsxBacked;
   /**
    * The test side, laid out the same way as the recovery fields above.
    */
   private MoRefData _testNetworkRef;
   private String _testNetworkName;
   private boolean _testNetworkNsxBacked;

   /**
    * Starts null, not empty, until setAvailableRecoveryNetworks is called; readers should allow
    * for both.
    */
   private NetworkInfo[] _availableRecoveryNetworks;

   /**
    * @return the datacenterRef
    */
   public MoRefData getDatacenterRef() {
      return _datacenterRef;
   }

   /**
    * @param datacenterRef
    *           the datacenterRef to set
    */
   public void setDatacenterRef(final MoRefData datacenterRef) {
      this._datacenterRef = datacenterRef;
   }

   /**
    * @return the datacenterName
    */
   public String getDatacenterName() {
      return _datacenterName;
   }

   /**
    * @param datacenterName
    *           the datacenterName to set
    */
   public void setDatacenterName(final String datacenterName) {
      this._datacenterName = datacenterName;
   }

   /**
    * @return the recoveryNetworkRef
    */
   public MoRefData getRecoveryNetworkRef() {
      return _recoveryNetworkRef;
   }

   /**
    * @param recoveryNetworkRef
    *           the recoveryNetworkRef to set
    */
   public void setRecoveryNetworkRef(final MoRefData recoveryNetworkRef) {
      this._recoveryNetworkRef = recoveryNetworkRef;
   }

   /**
    * @return the recoveryNetworkName
    */
   public String getRecoveryNetworkName() {
      return _recoveryNetworkName;
   }

   /**
    * @param recoveryNetworkName
    *           the recoveryNetworkName to set
    */
   public void setRecoveryNetworkName(final String recoveryNetworkName) {
      this._recoveryNetworkName = recoveryNetworkName;
   }

   /**
    * @return the isRecoveryNetworkNsxBacked
    */
   public boolean isRecoveryNetworkNsxBacked() {
      return _recoveryNetworkNsxBacked;
   }

   /**
    * @param recoveryNetworkNsxBacked
    *           the recoveryNetworkNsxBacked to set
    */
   public void setRecoveryNetworkNsxBacked(final boolean recoveryNetworkNsxBacked) {
      this._recoveryNetworkNsxBacked = recoveryNetworkNsxBacked;
   }

   /**
    * @return the testNetworkRef
    */
   public MoRefData getTestNetworkRef() {
      return _testNetworkRef;
   }

   /**
    * @param testNetworkRef
    *           the testNetworkRef to set
    */
   public void setTestNetworkRef(final MoRefData testNetworkRef) {
      this._testNetworkRef = testNetworkRef;
   }

   /**
    * @return the testNetworkName
    */
   public String getTestNetworkName() {
      return _testNetworkName;
   }

   /**
    * @param testNetworkName
    *           the testNetworkName to set
    */
   public void setTestNetworkName(final String testNetworkName) {
      this._testNetworkName = testNetworkName;
   }

   /**
    * @return the isTestNetworkNsxBacked
    */
   public boolean isTestNetworkNsxBacked() {
      return _testNetworkNsxBacked;
   }

   /**
    * @param testNetworkNsxBacked
    *           the testNetworkNsxBacked to set
    */
   public void setTestNetworkNsxBacked(final boolean testNetworkNsxBacked) {
      this._testNetworkNsxBacked = testNetworkNsxBacked;
   }

   /**
    * @return the availableRecoveryNetworks
    */
   public NetworkInfo[] getAvailableRecoveryNetworks() {
      // Returns the stored array, not a copy; edits to its elements are seen by every holder of
      // this object.
      return _availableRecoveryNetworks;
   }

   /**
    * @param availableRecoveryNetworks
    *           the availableRecoveryNetworks to set
    */
   public void setAvailableRecoveryNetworks(final NetworkInfo[] availableRecoveryNetworks) {
      // Keeps the caller's array reference, so later changes the caller makes to that array show
      // through here.
      this._availableRecoveryNetworks = availableRecoveryNetworks;
   }

   /**
    * @return the displayName
    */
   public String getDisplayName() {
      return _displayName;
   }

   /**
    * @param displayName
    *           the displayName to set
    */
   public void setDisplayName(final String displayName) {
      this._displayName = displayName;
   }

   @Override
   public String toString() {
      // Builds one labeled line per field, joined by commas and closed with a newline and brace.
      // The flags are labeled _isRecoveryNetworkNsxBacked and _isTestNetworkNsxBacked, not by
      // their field names, and _displayName prints before _datacenterName.
      return "TestNetwork {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_datacenterRef = ", this._datacenterRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_displayName = ", this._displayName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_datacenterName = ", this._datacenterName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryNetworkRef = ", this._recoveryNetworkRef), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoveryNetworkName = ", this._recoveryNetworkName),
                  false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isRecoveryNetworkNsxBacked = ",
                  this._recoveryNetworkNsxBacked), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_testNetworkRef = ", this._testNetworkRef), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_testNetworkName = ", this._testNetworkName), false)
            + ","
            + StringUtil.indent("\n"
                  + StringUtils.toStringMemberObject("_isTestNetworkNsxBacked = ", this._testNetworkNsxBacked), false)
            + ","
            + StringUtil.indent("\n"
                  + StringUtils.toStringMemberObject("_availableRecoveryNetworks = ", this._availableRecoveryNetworks),
                  false)
            + "\n}";
   }
}
