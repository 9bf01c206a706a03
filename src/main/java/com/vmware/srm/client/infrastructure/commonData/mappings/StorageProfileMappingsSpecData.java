/*
 * Plays the role of InventoryMappingsSpecData for storage-profile mappings: it holds a list of
 * StorageProfileMappingData plus a mapping type and three flags. A new instance has an empty list,
 * a null type and all flags false. The getter returns the list itself and the setter keeps the
 * caller's list, so the list is shared with whoever supplied or read it. The class implements
 * DrData directly rather than extending InventoryMappingsSpecData, so code that handles both must
 * treat them as separate types.
 */
package com.vmware.srm.client.infrastructure.commonData.mappings;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public class StorageProfileMappingsSpecData implements DrData {

  /**
   * The element type admits only StorageProfileMappingData. A LinkedList appends cheaply but walks
   * the list for an indexed get.
   */
  private List<StorageProfileMappingData> _mappings = new LinkedList<StorageProfileMappingData>();
  private boolean _localServer = false;
  /**
   * Null until set; nothing here forces it to StorageProfile.
   */
  private InventoryMappingType _mappingsType;
  private boolean _existingMappingsPreserved = false;
  private boolean _placeholderMappings = false;

  public List<StorageProfileMappingData> getMappings() {
    return _mappings;
  }

  /**
   * Keeps the given reference; passing null makes getMappings return null.
   */
  public void setMappings(List<StorageProfileMappingData> mappings) {
    this._mappings = mappings;
  }

  public InventoryMappingType getMappingsType() {
    return _mappingsType;
  }

  public void setMappingsType(InventoryMappingType mappingsType) {
    this._mappingsType = mappingsType;
  }

  public boolean isLocalServer() {
    return _localServer;
  }

  public void setLocalServer(boolean localServer) {
    this._localServer = localServer;
  }

  /**
   * @return the _existingMappingsPreserved
   */
  public boolean isExistingMappingsPreserved() {
    return _existingMappingsPreserved;
  }

  /**
   * @param existingMappingsPreserved the _existingMappingsPreserved to set
   */
  public void setExistingMappingsPreserved(boolean existingMappingsPreserved) {
    this._existingMappingsPreserved = existingMappingsPreserved;
  }

  /**
   * @return the _placeholderMappings
   */
  public boolean isPlaceholderMappings() {
     return _placeholderMappings;
  }

  /**
   * @param placeholderMappings the _placeholderMappings to set
   */
  public void setPlaceholderMappings(boolean placeholderMappings) {
     this._placeholderMappings = placeholderMappings;
  }

  /**
   * Prints the list first, then localServer, the type and the two flags. Each value is
   * newline-prefixed and indented through StringUtil.indent.
   */
  @Override
  public String toString() {
    return "StorageProfileMappingsSpecData {"
            + StringUtil.indent(
                    "\n"
                            + StringUtils.toStringMemberObject("_mappings = ",
                            _mappings),
                    false)
            + ","
            + StringUtil.indent(
                    "\n"
                            + StringUtils.toStringMemberObject("_localServer = ",
                            _localServer),
                    false)
            + ","
            + StringUtil.indent(
                    "\n"
                            + StringUtils.toStringMemberObject("_mappingType = ",
                            _mappingsType),
                    false)
            + ","
            + StringUtil.indent(
                    "\n"
                            + StringUtils.toStringMemberObject("_existingMappingsPreserved = ",
                         _existingMappingsPreserved),
                    false)
            + StringUtil.indent(
                    "\n"
                            + StringUtils.toStringMemberObject("_placeholderMappings = ",
                         _placeholderMappings),
                    false)
            + "\n"
            + "}";
  }

}
