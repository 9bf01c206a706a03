/*
 * Pairs one privilege ID with whether that privilege is granted, serving as the per-privilege
 * entry inside EntityPrivilege. An instance is filled either by the two-argument constructor or by
 * the no-argument constructor followed by the setters.
 */
package com.vmware.srm.client.infrastructure.authorization.data;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

public class PrivilegeAvailability implements DrData {
   private String _privilegeId;
   /**
    * Defaults to false, so an instance built with the no-argument constructor reads as not granted
    * until setGranted is called.
    */
   private boolean _granted;

   public PrivilegeAvailability() {
   }

   public PrivilegeAvailability(String privilegeId, boolean granted) {
      _privilegeId = privilegeId;
      _granted = granted;
   }

   public void setPrivilegeId(String privilegeId) {
      _privilegeId = privilegeId;
   }

   public String getPrivilegeId() {
      return _privilegeId;
   }

   public void setGranted(boolean granted) {
      _granted = granted;
   }

   public boolean isGranted() {
      return _granted;
   }

   @Override
   public String toString() {
      return "PrivilegeAvailability {" +
            indent("\n" + toStringMemberObject("_privilegeId = ", _privilegeId), false) +
            "," +
            indent("\n" + toStringMemberObject("_granted = ", _granted), false) +
            "\n" +
            "}";
   }
}
