/*
 * Describes one privilege check: the managed objects to check and the privilege IDs to check on
 * them. PrivilegeCheckRequestHandler requires both arrays to be non-empty and sends the whole
 * request to the server of the first target object.
 */
package com.vmware.srm.client.infrastructure.authorization.data;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

public class PrivilegeCheckRequest implements DrData {
   /**
    * Both arrays are stored and returned as given, with no copy, so a caller's later changes to
    * them show up here.
    */
   private MoRefData[] _targetObjects;
   private String[] _privilegeIds;

   public MoRefData[] getTargetObjects() {
      return _targetObjects;
   }

   public void setTargetObjects(MoRefData[] value) {
      _targetObjects = value;
   }

   public String[] getPrivilegeIds() {
      return _privilegeIds;
   }

   public void setPrivilegeIds(String[] value) {
      _privilegeIds = value;
   }

   @Override
   public String toString() {
      return "PrivilegeCheckRequest {" +
            indent("\n" + toStringMemberObject("_targetObjects = ", _targetObjects), false) +
            "," +
            indent("\n" + toStringMemberObject("_privilegeIds = ", _privilegeIds), false) +
            "\n" +
            "}";
   }
}
