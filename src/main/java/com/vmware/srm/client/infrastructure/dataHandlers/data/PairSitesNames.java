/*
 * Mutable holder for the display names and root-folder references of a local and a remote site,
 * filled field by field through its setters and returned as DrData. All four fields start null and
 * stay null until set.
 */
package com.vmware.srm.client.infrastructure.dataHandlers.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class PairSitesNames implements DrData {

   /**
    * VcSitesNameDataHandler stores the local name as received, but for the remote name it
    * substitutes a localized placeholder when the value is empty.
    */
   private String _localSiteName;
   private String _remoteSiteName;
   /**
    * Each reference wraps a vCenter root-folder managed object reference in MoRefData.
    */
   private MoRefData _localSiteRef;
   private MoRefData _remoteSiteRef;

   public String getLocalSiteName() {
      return _localSiteName;
   }
   public void setLocalSiteName(String localSiteName) {
      this._localSiteName = localSiteName;
   }

   public String getRemoteSiteName() {
      return _remoteSiteName;
   }
   public void setRemoteSiteName(String remoteSiteName) {
      this._remoteSiteName = remoteSiteName;
   }

   public MoRefData getLocalSiteRef() {
      return _localSiteRef;
   }
   public void setLocalSiteRef(MoRefData localSiteRef) {
      this._localSiteRef = localSiteRef;
   }

   public MoRefData getRemoteSiteRef() {
      return _remoteSiteRef;
   }
   public void setRemoteSiteRef(MoRefData remoteSiteRef) {
      this._remoteSiteRef = remoteSiteRef;
   }

   /**
    * Builds a multi-line dump in which each field is prefixed with a newline, formatted by
    * toStringMemberObject and passed through StringUtil.indent. Commas separate the entries, and
    * the closing brace sits on its own line.
    */
   public String toString() {
      return
         "PairSitesNames {" +
            StringUtil.indent(
              "\n" +
                 StringUtils.toStringMemberObject("_localSiteName = ", _localSiteName)
            , false)
            + "," +
            StringUtil.indent(
              "\n" +
                 StringUtils.toStringMemberObject("_remoteSiteName = ", _remoteSiteName)
            , false)
            + "," +
            StringUtil.indent(
              "\n" +
                 StringUtils.toStringMemberObject("_localSiteRef = ", _localSiteRef)
            , false)
            + "," +
            StringUtil.indent(
              "\n" +
                 StringUtils.toStringMemberObject("_remoteSiteRef = ", _remoteSiteRef)
            , false) +
         "\n}";
   }

}
