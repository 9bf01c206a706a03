/*
 * Pairs one entity reference and a task reference with the outcome of an operation, held as a
 * DrData result and a DrFault error. The two-argument constructor fills entity and task up front
 * and leaves result and error null for later setters; the no-argument form leaves all four null.
 * MultiEntityOperationResult keeps the same four roles with an array of entities.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class OperationResult implements DrData {

   private MoRefData _entity;
   private MoRefData _task;
   /**
    * Result and error are independent; neither setter clears the other, so a reader should check
    * both rather than infer one from the other.
    */
   private DrData _result;
   private DrFault _error;

   public OperationResult() {
   }

   public OperationResult(MoRefData entity, MoRefData task) {
      this._entity = entity;
      this._task = task;
   }

   public MoRefData getEntity() {
      return _entity;
   }

   public void setEntity(MoRefData entity) {
      this._entity = entity;
   }

   public MoRefData getTask() {
      return _task;
   }

   public void setTask(MoRefData task) {
      this._task = task;
   }

   public DrData getResult() {
      return _result;
   }

   public void setResult(DrData result) {
      this._result = result;
   }

   public DrFault getError() {
      return _error;
   }

   public void setError(DrFault error) {
      this._error = error;
   }

   /**
    * Lists the four fields in declaration order, comma-separated, each on its own line passed
    * through StringUtil.indent.
    */
   public String toString() {
      return "OperationResult {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_entity = ", _entity), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_task = ", _task), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_result = ", _result), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_error = ", _error), false)
             + "\n}";
   }

}
