/*
 * Carries the pair status of an SRM server. When no pair exists, the paired, connected and
 * authenticated flags all stay false and the remote site name stays null. When a pair exists, it
 * holds that pair's name, whether any remote site reports connected, and whether the pair server
 * answered without an authentication fault.
 */
package com.vmware.srm.client.infrastructure.connectivity.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Data for the Connected Status.
 */
public class SrmConnectedData implements DrData {

   private boolean _paired = false;
   private boolean _remoteSiteConnected = false;
   /**
    * Stays null unless a pair was found and its server name was copied in.
    */
   private String _remoteSiteName;
   private boolean _authenticated = false;


   public boolean isPaired() {
      return _paired;
   }

   public void setPaired(final boolean isPaired) {
      _paired = isPaired;
   }

   public boolean isRemoteSiteConnected() {
      return _remoteSiteConnected;
   }

   public void setRemoteSiteConnected(final boolean isRemoteSiteConnected) {
      _remoteSiteConnected = isRemoteSiteConnected;
   }

   public String getRemoteSiteName() {
      return _remoteSiteName;
   }

   public void setRemoteSiteName(final String remoteSiteName) {
      _remoteSiteName = remoteSiteName;
   }

   public boolean isAuthenticated() {
      return _authenticated;
   }

   public void setAuthenticated(final boolean isAuthenticated) {
      _authenticated = isAuthenticated;
   }

   @Override
   public String toString() {
      // Prints the four members in a fixed order (paired, connected, name, authenticated), each on
      // an indented line. A null name is passed to the formatter as is.
      return "SrmConnectedData " + "{"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_paired = ", _paired), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteSiteConnected = ",
                  _remoteSiteConnected),
                  false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteSiteName = ", _remoteSiteName), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_authenticated = ", _authenticated), false)
            + "\n}";
   }

}
