/*
 * Carries one String as a DrData payload; it stays null until set through the one-argument
 * constructor or setValue.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class StringDrData implements DrData {
   private String _value;

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

   public StringDrData() {
   }

   public StringDrData(String value) {
      this._value = value;
   }

   /**
    * Puts the single field on its own line, passed through StringUtil.indent, between the class
    * name and a closing brace.
    */
   public String toString() {
      return "StringDrData {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_value = ", _value), false)
             + "\n}";
   }
}
