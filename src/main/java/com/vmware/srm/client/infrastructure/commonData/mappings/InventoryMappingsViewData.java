/*
 * Carries two view-level flags, one for a local server and one for placeholder mappings, both
 * false by default, with a braced toString.
 */
package com.vmware.srm.client.infrastructure.commonData.mappings;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * View data specific object.
 */
public class InventoryMappingsViewData implements DrData {

  private boolean _localServer = false;
  /**
   * The field keeps an "is" prefix, but its accessors are isPlaceholderMappings and
   * setPlaceholderMappings, the same names the spec classes use.
   */
  private boolean _isPlaceholderMappings = false;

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
   * @return the _isPlaceholderMappings
   */
  public boolean isPlaceholderMappings() {
      return _isPlaceholderMappings;
  }

  /**
   * @param isPlaceholderMappings the _isPlaceholderMappings to set
   */
  public void setPlaceholderMappings(boolean isPlaceholderMappings) {
      this._isPlaceholderMappings = isPlaceholderMappings;
  }

  /**
   * Prints both flags, each on an indented line, with a comma between them.
   */
  @Override
  public String toString() {
    return "InventoryMappingsViewData {"
            + StringUtil.indent(
                    "\n"
                            + StringUtils.toStringMemberObject("_localServer = ",
                            _localServer),
                    false)
            + ","
            + StringUtil.indent(
                       "\n"
                               + StringUtils.toStringMemberObject("_isPlaceholderMappings = ",
                                       _isPlaceholderMappings),
                       false)
            + "\n"
            + "}";
  }
}
