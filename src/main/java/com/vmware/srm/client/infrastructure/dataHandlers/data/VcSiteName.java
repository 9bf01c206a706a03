/*
 * Mutable result of a single-site vCenter lookup, holding the vCenter's display name and a
 * reference to its root folder. VcSiteNameProvider sets each field after the matching asynchronous
 * step resolves.
 */
package com.vmware.srm.client.infrastructure.dataHandlers.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class VcSiteName implements DrData {

   /**
    * Null until set; the name is kept exactly as the vCenter reported it, with no placeholder for
    * an empty value.
    */
   private String _siteName;
   private MoRefData _rootFolderRef;

   public MoRefData getRootFolderRef() {
      return _rootFolderRef;
   }
   public void setRootFolderRef(MoRefData rootFolderRef) {
      this._rootFolderRef = rootFolderRef;
   }

   public void setSiteName(String siteName) {
      this._siteName = siteName;
   }
   public String getSiteName() {
      return _siteName;
   }

   /**
    * Uses the same multi-line layout as PairSitesNames, with two indented entries separated by a
    * comma and the closing brace on its own line.
    */
   public String toString() {
      return
         "VcSiteName {" +
            StringUtil.indent(
              "\n" +
                 StringUtils.toStringMemberObject("_siteName = ", _siteName)
            , false)
            + "," +
            StringUtil.indent(
              "\n" +
                 StringUtils.toStringMemberObject("_rootFolderRef = ", _rootFolderRef)
            , false) +
         "\n}";
   }
}
