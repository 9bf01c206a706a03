/*
 * Holds one action's availability answer: its id, plus either a task reference or an available
 * flag with an optional reason. Each constructor sets only some fields and leaves the others null
 * or false. toString prints every field on its own indented line.
 */
package com.vmware.srm.client.infrastructure.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ActionAvailabilityData implements DrData {
   /**
    * Null unless it is set through the two-argument task constructor or through setTaskMoRef.
    */
   private MoRefData    _taskMoRef;

   private String       _actionId;

   /**
    * Defaults to false, and stays false for instances built with the task constructor.
    */
   private boolean      _available;

   /**
    * Set only by the three-argument constructor or setReason; otherwise null.
    */
   private String       _reason;

   /**
    * Leaves every field null or false; the actionId has no setter, so it then stays null.
    */
   public ActionAvailabilityData() {
   }

   public ActionAvailabilityData(String actionId, MoRefData taskMoRef) {
      _actionId = actionId;
      _taskMoRef = taskMoRef;
   }

   public ActionAvailabilityData(String actionId, boolean available) {
      _actionId = actionId;
      _available = available;
   }

   public ActionAvailabilityData(String actionId, boolean available, String reason) {
      _actionId = actionId;
      _available = available;
      _reason = reason;
   }

   public MoRefData getTaskMoRef() {
      return _taskMoRef;
   }

   public void setTaskMoRef(MoRefData taskMoRef) {
      _taskMoRef = taskMoRef;
   }

   public String getActionId() {
      return _actionId;
   }

   public boolean isAvailable() {
      return _available;
   }

   public void setAvailable(boolean available) {
      _available = available;
   }

   public String getReason() {
      return _reason;
   }

   public void setReason(String reason) {
      _reason = reason;
   }

   @Override
   public String toString() {
      return "ActionAvailabilityData {" +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_taskMoRef = ", _taskMoRef), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_actionId = ", _actionId), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_available = ", _available), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_reason = ", _reason), false) + "\n}";
   }
}
