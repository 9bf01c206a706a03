/*
 * Carries one boolean as a DrData payload; it is false until set through the one-argument
 * constructor or setValue.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class BooleanDrData implements DrData {

   private boolean _value;

   public boolean getValue() {
      return _value;
   }

   public void setValue(boolean value) {
      _value = value;
   }

   public BooleanDrData() {
   }

   public BooleanDrData(boolean value) {
      this._value = value;
   }

   /**
    * Puts the single field on its own line, passed through StringUtil.indent, between the class
    * name and a closing brace.
    */
   public String toString() {
      return "BooleanDrData {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_value = ", _value), false)
             + "\n}";
   }

}
