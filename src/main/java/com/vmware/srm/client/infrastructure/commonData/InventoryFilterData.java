/*
 * Pairs a managed-object reference with an array of type names to filter inventory by, as a DrData
 * request value.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class InventoryFilterData implements DrData{
   private MoRefData _moRef;
   /**
    * Stored as given, because the setter keeps the caller's array; later changes to that array
    * show through here, and null is allowed.
    */
   private String[] _filterTypes;
   public MoRefData getMoRef() {
      return _moRef;
   }
   public void setMoRef(MoRefData moRef) {
      this._moRef = moRef;
   }
   public String[] getFilterTypes() {
      return _filterTypes;
   }
   public void setFilterTypes(String[] types) {
      this._filterTypes = types;
   }
   @Override
   public String toString() {
      return "InventoryFilterData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_moRef = ", _moRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_filterTypes = ", _filterTypes), false) + "\n}";
   }
}
