/*
 * Carries one int as a DrData payload; it is 0 until set through the one-argument constructor or
 * setValue.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class IntegerDrData implements DrData{
   private int _value;

   public int getValue() {
       return _value;
   }

   public void setValue(int value) {
       _value = value;
   }

   public IntegerDrData() {
   }

   public IntegerDrData(int value) {
      this._value = value;
   }

   /**
    * Puts the single field on its own line, passed through StringUtil.indent, between the class
    * name and a closing brace.
    */
   public String toString() {
      return "IntegerDrData {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_value = ", _value), false)
             + "\n}";
   }
}
