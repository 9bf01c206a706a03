/*
 * Specialises InventoryMappingData for storage-profile mappings that use string ids rather than
 * object references, with a profile id and a site id for each side. The six-argument constructor
 * puts the primary arguments on the protected side and the secondary arguments on the recovery
 * side. It stores the names in the inherited name fields and leaves the inherited object
 * references null. toString prints the four ids and then the whole inherited block.
 */
package com.vmware.srm.client.infrastructure.commonData.mappings;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class StorageProfileMappingData extends InventoryMappingData {
  private String _protectedProfileId;
  private String _protectedSiteId;
  private String _recoveryProfileId;
  private String _recoverySiteId;

  /**
   * Leaves all four ids null so that setters can fill them later.
   */
  public StorageProfileMappingData() {
  }

  /**
   * Arguments run profile id, name, site id for each side. For example, (p1, Gold, s1, p2, Silver,
   * s2) gives protected profile p1 at site s1 named Gold, and recovery profile p2 at site s2 named
   * Silver.
   */
  public StorageProfileMappingData(String primaryProfileId, String primaryName,
          String primarySiteId, String secondaryProfileId,
          String secondaryName, String secondarySiteId) {
    // The names go through the inherited setters because the name fields are private to
    // InventoryMappingData.
    this.setPrimaryObjectName(primaryName);
    this.setSecondaryObjectName(secondaryName);
    this._protectedProfileId = primaryProfileId;
    this._recoveryProfileId = secondaryProfileId;
    this._protectedSiteId = primarySiteId;
    this._recoverySiteId = secondarySiteId;
  }

  public String getProtectedProfileId() {
    return _protectedProfileId;
  }

  public void setProtectedProfileId(String protectedProfileId) {
    this._protectedProfileId = protectedProfileId;
  }

  public String getProtectedSiteId() {
    return _protectedSiteId;
  }

  public void setProtectedSiteId(String protectedSiteId) {
    this._protectedSiteId = protectedSiteId;
  }

  public String getRecoveryProfileId() {
    return _recoveryProfileId;
  }

  public void setRecoveryProfileId(String recoveryProfileId) {
    this._recoveryProfileId = recoveryProfileId;
  }

  public String getRecoverySiteId() {
    return _recoverySiteId;
  }

  public void setRecoverySiteId(String recoverySiteId) {
    this._recoverySiteId = recoverySiteId;
  }

  /**
   * Appends the inherited toString under a "super =" label, so the full InventoryMappingData block
   * appears nested inside this one.
   */
  @Override
  public String toString() {
      return "StorageProfileMappingData {"
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_protectedProfileId = ",
                              _protectedProfileId),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_protectedSiteId = ",
                              _protectedSiteId),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_recoveryProfileId = ",
                              _recoveryProfileId),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_recoverySiteId = ",
                              _recoverySiteId),
                      false)
              + StringUtil.indent(
                      "\nsuper = "
                              + super.toString(),
                      false)
              + "\n"
              + "}";
  }

}
