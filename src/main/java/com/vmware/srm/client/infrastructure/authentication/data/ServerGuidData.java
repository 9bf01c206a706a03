/*
 * Names a server and its paired server by GUID, both mutable and not validated in this class.
 * SiteAuthenticatedDataHandler takes this as its input and reads only the pair GUID, so the server
 * GUID does not affect that handler's result.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ServerGuidData implements DrData {

   private String _serverGuid;
   private String _pairServerGuid;

   public String getServerGuid() {
      return _serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }

   public String getPairServerGuid() {
      return _pairServerGuid;
   }

   public void setPairServerGuid(String pairServerGuid) {
      this._pairServerGuid = pairServerGuid;
   }

   @Override
   public String toString() {
      // Both GUIDs print on separate indented lines.
      return "ServerGuidData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serverGuid = ", _serverGuid), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_pairServerGuid = ", _pairServerGuid), false)
            + "\n" + "}";
   }
}
