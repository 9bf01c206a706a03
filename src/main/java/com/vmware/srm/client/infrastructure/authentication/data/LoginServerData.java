/*
 * Holds a server GUID, user credentials and a local VC GUID as plain mutable request data. Unlike
 * AuthenticationData it overrides no validate method, so nothing in this class rejects null or
 * empty fields.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class LoginServerData implements DrData {

   private String _guid;
   private String _user;
   private String _password;
   private String _localVcGuid;

   public String getGuid() {
      return _guid;
   }

   public void setGuid(String guid) {
      _guid = guid;
   }

   public String getUser() {
      return _user;
   }

   public void setUser(String user) {
      _user = user;
   }

   public String getPassword() {
      return _password;
   }

   public void setPassword(String password) {
      _password = password;
   }

   public String getLocalVcGuid() {
      return _localVcGuid;
   }

   public void setLocalVcGuid(String localVcGuid) {
      this._localVcGuid = localVcGuid;
   }

   @Override
   public String toString() {
      // Prints every field on its own indented line, except that the password is always shown as
      // the same fixed mask, whatever its value and even when it is null.
      return "LoginServerData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_guid = ", _guid), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_user = ", _user), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_password = ", "***"), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localVcGuid = ", _localVcGuid), false)
            + "\n" + "}";
   }
}
