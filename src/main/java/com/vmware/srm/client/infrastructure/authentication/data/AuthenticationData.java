/*
 * Carries a username and password as request data; validate rejects either field when it is
 * missing, and toString never prints the password.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

public class AuthenticationData implements DrData {

   private String _username;
   private String _password;

   public String getUsername() {
      return _username;
   }

   public void setUsername(String username) {
      _username = username;
   }

   public String getPassword() {
      return _password;
   }

   public void setPassword(String password) {
      _password = password;
   }

   @Override
   public void validate() {
      // commons-lang Validate.notEmpty throws IllegalArgumentException for a null or zero-length
      // string alike, and the username is checked before the password.
      Validate.notEmpty(_username, "Username is empty");
      Validate.notEmpty(_password, "Password is empty");
   }

   @Override
   public String toString() {
      // The password is replaced by a fixed mask, so its real value never appears in the output.
      return "AuthenticationData {"
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_username = ", _username), false) + ","
             + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_password = ", "***"), false)
             + "\n" + "}";
   }
}
