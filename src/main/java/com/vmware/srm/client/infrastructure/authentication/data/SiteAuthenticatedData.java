/*
 * Result data naming a site, an optional server, and whether that site is authenticated. Of the
 * three constructors, the no-argument one leaves the strings null and the flag false, the
 * two-argument one delegates with a null server name, and the three-argument one sets every field.
 * SiteAuthenticatedDataHandler fills it with a host or pair VC name as the site name, a null
 * server name, and true only when the server lookup succeeded.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SiteAuthenticatedData implements DrData {

   private boolean _authenticated;
   private String _siteName;
   private String _serverName;

   public SiteAuthenticatedData() {
   }

   /**
    * Equivalent to the three-argument form with serverName null; for example ("host", true) gives
    * siteName "host", serverName null and authenticated true.
    */
   public SiteAuthenticatedData(String siteName, boolean authenticated) {
      this(siteName, null, authenticated);
   }

   public SiteAuthenticatedData(String siteName,
                                String serverName,
                                boolean authenticated) {
      this._siteName = siteName;
      this._serverName = serverName;
      this._authenticated = authenticated;
   }

   public boolean isAuthenticated() {
      return _authenticated;
   }

   public void setAuthenticated(boolean authenticated) {
      this._authenticated = authenticated;
   }

   public String getServerName() {
      return _serverName;
   }

   public void setServerName(String serverName) {
      this._serverName = serverName;
   }

   public String getSiteName() {
      return _siteName;
   }

   public void setSiteName(String siteName) {
      this._siteName = siteName;
   }

   @Override
   public String toString() {
      return "SiteAuthenticatedData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_authenticated = ", _authenticated), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_siteName = ", _siteName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serverName = ", _serverName), false)
            + "\n" + "}";
   }
}
