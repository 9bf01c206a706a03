/*
 * Holds one availability request: a primary context reference, optional secondary references,
 * extra key-value data, the ids of the actions to check, and a flag. ActionsRequestHandler
 * requires both this object and its context to be non-null, and it reads getActionIds when
 * checking results. toString lists each field on its own indented line.
 */
package com.vmware.srm.client.infrastructure.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ActionsRequestData implements DrData {
   // Context of the actions.
   //
   private MoRefData           _context;

   // Secondary context of the actions.
   //
   private MoRefData[]         _secondaryContext;

   // Additional data to send through for finer grained availability
   //
   private Map<String, Object> _additionalData;

   // Ids of the actions for which client needs availability data
   //
   private String[]            _actionIds;

   /**
    * Read through isTsRequest; it is false unless setTsRequest(true) is called.
    */
   private boolean             _tsRequest;

   public MoRefData getContext() {
      return _context;
   }

   public void setContext(MoRefData context) {
      _context = context;
   }

   public MoRefData[] getSecondaryContext() {
      return _secondaryContext;
   }

   public void setSecondaryContext(MoRefData[] secondaryContext) {
      _secondaryContext = secondaryContext;
   }

   /**
    * Returns the stored array itself; ActionsRequestHandler turns it into a set and subtracts the
    * ids of the returned results.
    */
   public String[] getActionIds() {
      return _actionIds;
   }

   public void setActionIds(String[] actionIds) {
      _actionIds = actionIds;
   }

   public Map<String, Object> getAdditionalData() {
      return _additionalData;
   }

   /**
    * Accepts only a HashMap, while the field and the getter use the wider Map type.
    */
   public void setAdditionalData(HashMap<String, Object> additionalData) {
      _additionalData = additionalData;
   }

   public boolean isTsRequest() {
      return _tsRequest;
   }

   public void setTsRequest(boolean value) {
      _tsRequest = value;
   }

   @Override
   public String toString() {
      return "ActionsRequestData {" +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_context = ", _context), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_secondaryContext = ", _secondaryContext), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_additionalData = ", _additionalData), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_actionIds = ", _actionIds), false) + "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_tsRequest = ", _tsRequest), false) + "\n}";
   }
}
