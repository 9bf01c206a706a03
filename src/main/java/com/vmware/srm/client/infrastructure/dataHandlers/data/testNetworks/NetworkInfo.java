/*
 * Describes a single network as a DrData value: its managed object reference, its name and a flag
 * for NSX backing. Fields are set through setters with no checks, and the reference and name start
 * null until set.
 */
package com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class NetworkInfo implements DrData {
   private MoRefData _networkRef;
   private String _networkName;
   /**
    * Primitive, so a flag that was never set reads as false rather than as unknown.
    */
   private boolean _networkNsxBacked;

   /**
    * @return the networkRef
    */
   public MoRefData getNetworkRef() {
      return _networkRef;
   }

   /**
    * @param networkRef
    *           the networkRef to set
    */
   public void setNetworkRef(final MoRefData networkRef) {
      this._networkRef = networkRef;
   }

   /**
    * @return the networkName
    */
   public String getNetworkName() {
      return _networkName;
   }

   /**
    * @param networkName
    *           the networkName to set
    */
   public void setNetworkName(final String networkName) {
      this._networkName = networkName;
   }

   /**
    * @return the networkNsxBacked
    */
   public boolean isNetworkNsxBacked() {
      return _networkNsxBacked;
   }

   /**
    * @param networkNsxBacked
    *           the networkNsxBacked to set
    */
   public void setNetworkNsxBacked(final boolean networkNsxBacked) {
      this._networkNsxBacked = networkNsxBacked;
   }

   @Override
   public String toString() {
      // Each field is labeled and put on its own line through StringUtil.indent; the flag is
      // labeled _isNetworkNsxBacked rather than by its field name, so searches of log output must
      // use that text.
      return "NetworkInfo {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_networkRef = ", this._networkRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_networkName = ", this._networkName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isNetworkNsxBacked = ", this._networkNsxBacked), false)
            + "\n}";
   }
}
