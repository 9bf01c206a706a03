/*
 * Wraps the list of PrivilegeCheckRequest items that PrivilegeCheckRequestHandler takes as input;
 * that handler rejects a null or empty list with IllegalArgumentException.
 */
package com.vmware.srm.client.infrastructure.authorization.data;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

public class PrivilegeCheckRequestList implements DrData {
   private DrDataList<PrivilegeCheckRequest> _requestList;

   public PrivilegeCheckRequestList() {
      // Starts with an empty list rather than null, but the handler still rejects it until
      // requests are added.
      _requestList = new DrDataList<>();
   }

   /**
    * The parameter is a raw DrDataList, so the element types are not checked as
    * PrivilegeCheckRequest at this point.
    */
   public PrivilegeCheckRequestList(DrDataList requestList) {
      _requestList = new DrDataList<>(requestList);
   }

   /**
    * Stores the given list itself, and null is accepted here even though the handler later rejects
    * it.
    */
   public void setRequestList(DrDataList<PrivilegeCheckRequest> requestList) {
      _requestList = requestList;
   }

   public DrDataList<PrivilegeCheckRequest> getRequestList() {
      return _requestList;
   }

   @Override
   public String toString() {
      return "PrivilegeCheckRequestList {" +
            indent("\n" + toStringMemberObject("_requestList = ", _requestList), false) +
            "\n" +
            "}";
   }
}
