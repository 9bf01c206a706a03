/*
 * Pairs one entity reference with a Boolean result and a DrFault error. Only the default
 * constructor exists, so all three start null and are filled through setters.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ValidationResult implements DrData {

   private MoRefData _entity;
   /**
    * Boxed, unlike the primitive in BooleanDrData, so an unset result stays null rather than
    * false; unboxing it into a boolean then throws NullPointerException.
    */
   private Boolean _result;
   private DrFault _error;

   public MoRefData getEntity() {
      return _entity;
   }

   public void setEntity(MoRefData entity) {
      this._entity = entity;
   }

   public Boolean getResult() {
      return _result;
   }

   public void setResult(Boolean result) {
      this._result = result;
   }

   public DrFault getError() {
      return _error;
   }

   public void setError(DrFault error) {
      this._error = error;
   }

   /**
    * Lists the three fields in declaration order, each on its own indented line.
    */
   public String toString() {
      return "ValidationResult {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_entity = ", _entity), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_result = ", _result), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_error = ", _error), false)
             + "\n}";
   }

}
