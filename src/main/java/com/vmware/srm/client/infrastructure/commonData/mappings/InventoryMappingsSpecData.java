/*
 * Bundles a list of InventoryMappingData with a mapping type and three flags, forming the DrData
 * for one set of mappings. A new instance has an empty list, a null type and all flags false. The
 * list is shared rather than copied: getMappings hands out the field itself, and setMappings keeps
 * the caller's list. toString prints the type, the list and the flags in field order.
 */
package com.vmware.srm.client.infrastructure.commonData.mappings;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * View data object for the mapping view.
 */
public class InventoryMappingsSpecData implements DrData {

  /**
   * Null until set, and it is never checked against the kind of entries in the list.
   */
  private InventoryMappingType _mappingsType;
  /**
   * A LinkedList makes appending cheap, but an indexed get walks the list from one end.
   */
  private List<InventoryMappingData> _mappings = new LinkedList<InventoryMappingData>();
  private boolean _localServer = false;
  private boolean _existingMappingsPreserved = false;
  private boolean _placeholderMappings = false;

  /**
   * @return the _mappingsType
   */
  public InventoryMappingType getMappingsType() {
    return _mappingsType;
  }

  /**
   * @param mappingsType the _mappingsType to set
   */
  public void setMappingsType(InventoryMappingType mappingsType) {
    this._mappingsType = mappingsType;
  }

  /**
   * @return the _mappings
   */
  public List<InventoryMappingData> getMappings() {
    return _mappings;
  }

  /**
   * @param mappings the _mappings to set
   */
  public void setMappings(List<InventoryMappingData> mappings) {
    this._mappings = mappings;
  }

  /**
   * @return the _localServer
   */
  public boolean isLocalServer() {
    return _localServer;
  }

  /**
   * @param localServer the _localServer to set
   */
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
   * Prints the five fields in the order type, mappings, localServer, existingMappingsPreserved and
   * placeholderMappings. The whole list goes to StringUtils.toStringMemberObject as a single
   * value.
   */
  @Override
  public String toString() {
    return "InventoryMappingsSpecData {"
            + StringUtil.indent(
                    "\n"
                            + StringUtils.toStringMemberObject("_mappingsType = ",
                            _mappingsType),
                    false)
            + ","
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
                              + StringUtils.toStringMemberObject("_existingMappingsPreserved = ",
                                      _existingMappingsPreserved),
                      false)
            + ","
            + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_placeholderMappings = ",
                                      _placeholderMappings),
                      false)
            + "\n"
            + "}";
  }

}
