/*
 * Holds the link state of an extension server's pair: whether its remote site reports connected
 * and whether the pair server could be reached without an authentication fault. Both flags start
 * false and stay false until a setter is called.
 */
package com.vmware.srm.client.infrastructure.connectivity.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Data for an extension server connected status.
 */
public class ExtServerConnectedData implements DrData {

   private boolean _remoteSiteConnected = false;
   private boolean _authenticated = false;


   public boolean isRemoteSiteConnected() {
      return _remoteSiteConnected;
   }

   public void setRemoteSiteConnected(final boolean isRemoteSiteConnected) {
      _remoteSiteConnected = isRemoteSiteConnected;
   }

   public boolean isAuthenticated() {
      return _authenticated;
   }

   public void setAuthenticated(final boolean isAuthenticated) {
      _authenticated = isAuthenticated;
   }

   @Override
   public String toString() {
      // Prints the authenticated flag before the remote-site flag, each on its own indented line
      // inside braces.
      return "ExtServerConnectedData " + "{"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_authenticated = ", _authenticated), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteSiteConnected = ",
                  _remoteSiteConnected),
                  false)
            + "\n}";
   }

}
