/*
 * Describes a remote server by GUID, whether its site is authenticated, and optionally a local
 * vCenter GUID. The no-argument constructor leaves the GUIDs null and the flag false. The
 * two-argument constructor sets the local GUID to null explicitly, and the three-argument one
 * chains to it before assigning the local GUID, so that later assignment wins.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RemoteSiteData implements DrData {

   private String _remoteServerGuid;
   private boolean _remoteSiteAuthenticated;
   private String _localVcGuid;

   public RemoteSiteData() {
   }

   public RemoteSiteData(String remoteServerGuid, boolean remoteSiteAuthenticated) {
      this._remoteServerGuid = remoteServerGuid;
      this._remoteSiteAuthenticated = remoteSiteAuthenticated;
      this._localVcGuid = null;
   }

   public RemoteSiteData(String remoteServerGuid, boolean remoteSiteAuthenticated, String localVcGuid) {
      this(remoteServerGuid, remoteSiteAuthenticated);

      this._localVcGuid = localVcGuid;
   }

   public String getRemoteServerGuid() {
      return _remoteServerGuid;
   }

   public void setRemoteServerGuid(String remoteServerGuid) {
      this._remoteServerGuid = remoteServerGuid;
   }

   public boolean isRemoteSiteAuthenticated() {
      return _remoteSiteAuthenticated;
   }

   public void setRemoteSiteAuthenticated(boolean remoteSiteAuthenticated) {
      this._remoteSiteAuthenticated = remoteSiteAuthenticated;
   }

   public String getLocalVcGuid() {
      return _localVcGuid;
   }

   /**
    * The parameter shadows the field name, so the this qualifier is what makes the assignment
    * reach the field.
    */
   public void setLocalVcGuid(String _localVcGuid) {
      this._localVcGuid = _localVcGuid;
   }

   @Override
   public String toString() {
      // Fields print in declaration order, and the boolean flag goes through the same member
      // formatter as the strings.
      return "RemoteSiteData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteServerGuid = ", _remoteServerGuid), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteSiteAuthenticated = ", _remoteSiteAuthenticated), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localVcGuid = ", _localVcGuid), false)
            + "\n" + "}";
   }
}
