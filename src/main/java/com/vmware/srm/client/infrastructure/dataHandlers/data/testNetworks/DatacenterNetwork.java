/*
 * Holds one datacenter reference together with an array of NetworkInfo entries as a DrData value,
 * with plain getters and setters and a multi-line toString for logging. Nothing is checked or
 * copied: both fields start null and take whatever the setters pass.
 */
package com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class DatacenterNetwork implements DrData {
   private MoRefData _datacenterRef;
   private NetworkInfo[] _networks;

   /**
    * @return the networks
    */
   public NetworkInfo[] getNetworks() {
      // Returns the stored array itself, so a caller that changes its elements changes this object
      // too.
      return _networks;
   }

   /**
    * @param networks
    *           the networks to set
    */
   public void setNetworks(final NetworkInfo[] networks) {
      this._networks = networks;
   }

   /**
    * @return the datacenterRef
    */
   public MoRefData getDatacenterRef() {
      return _datacenterRef;
   }

   /**
    * @param datacenterRef
    *           the datacenterRef to set
    */
   public void setDatacenterRef(final MoRefData datacenterRef) {
      this._datacenterRef = datacenterRef;
   }

   @Override
   public String toString() {
      return "DatacenterNetwork {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_datacenterRef = ", this._datacenterRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_networks = ", this._networks), false)
            + "\n}";
   }
}
