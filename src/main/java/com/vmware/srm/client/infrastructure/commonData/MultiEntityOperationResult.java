/*
 * Reports an operation over several entities: an array of entity references, a task reference, a
 * DrData result and a DrFault error. Result and error are separate fields that nothing ties
 * together, so setting one does not clear the other and a reader has to check both. It has the
 * same shape as OperationResult except that the entity is an array.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class MultiEntityOperationResult implements DrData {

   /**
    * The array is stored and returned as given, not copied, so later changes to it by the caller
    * show up here too.
    */
   private MoRefData[] _entities;
   private MoRefData _task;
   private DrData _result;
   private DrFault _error;

   public MoRefData[] getEntities() {
      return _entities;
   }

   public void setEntities(MoRefData[] entities) {
      this._entities = entities;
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
    * Same layout as OperationResult.toString, with the entity array on the first line in place of
    * a single entity.
    */
   public String toString() {
      return "MultiEntityOperationResult {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_entities = ", _entities), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_task = ", _task), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_result = ", _result), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_error = ", _error), false)
             + "\n}";
   }

}
