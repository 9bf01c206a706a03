/*
 * Reports whether a session is authenticated and for which username. Both fields are final and set
 * only in the constructor, so an instance cannot change after creation; the flag's getter is named
 * getAuthenticated rather than isAuthenticated.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SessionStatusData implements DrData {

   private final boolean _authenticated;

   private final String _username;

   /**
    * The constructor stores the username as given, without checking it for null.
    */
   public SessionStatusData(
         boolean isAuthenticated,
         String username) {
      this._authenticated = isAuthenticated;
      this._username = username;
   }

   public boolean getAuthenticated() {
      return _authenticated;
   }

   public String getUsername() {
      return _username;
   }

   @Override
   public String toString() {
      return "SessionStatusData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_authenticated = ", _authenticated), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_username = ", _username), false)
            + "\n" + "}";
   }
}
