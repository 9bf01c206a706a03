/*
 * Describes one inventory item as a DrData payload: a managed object reference, a name, an
 * expandable flag, and two open DrData slots for extra content. Each field is set on its own
 * through a plain setter with no checks, so any reference field may still be null when read. Since
 * the slots take any DrData, a caller can attach any payload class from this package, including
 * another InventoryData.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Data representation of a single inventory item.
 */
public class InventoryData implements DrData {

   private MoRefData _moRef;
   private String _name;
   /**
    * Defaults to false; only setExpandable changes it, and it is read through isExpandable rather
    * than a get-style accessor.
    */
   private boolean _expandable;
   /**
    * Typed only as DrData, so a reader must know the concrete class it set here before casting.
    */
   private DrData _data;
   private DrData _additionalData;

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      this._moRef = moRef;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public void setExpandable(boolean expandable) {
      this._expandable = expandable;
   }

   public boolean isExpandable() {
      return _expandable;
   }

   public DrData getData() {
      return _data;
   }

   public void setData(DrData data) {
      this._data = data;
   }

   public DrData getAdditionalData() {
      return _additionalData;
   }

   public void setAdditionalData(DrData additionalData) {
      this._additionalData = additionalData;
   }

   /**
    * Lists all five fields in declaration order, comma-separated, each on its own line passed
    * through StringUtil.indent.
    */
   public String toString() {
      return "InventoryData {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_moRef = ", _moRef), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_expandable = ", _expandable), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_data = ", _data), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_additionalData = ", _additionalData), false)
             + "\n}";
   }

}
