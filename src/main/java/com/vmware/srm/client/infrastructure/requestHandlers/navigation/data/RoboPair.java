/*
 * Mutable DrData bean that pairs one vCenter ServerInfo with one HMS ServerInfo for the ROBO mode.
 * Both start null until their setters are called.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RoboPair implements DrData {
   private ServerInfo _vc;
   private ServerInfo _hms;

   public ServerInfo getVc() {
      return _vc;
   }

   public void setVc(ServerInfo vc) {
      _vc = vc;
   }

   public ServerInfo getHms() {
      return _hms;
   }

   public void setHms(ServerInfo hms) {
      _hms = hms;
   }

   @Override
   public String toString() {
      // Both servers are printed even when null, as formatted by StringUtils.toStringMemberObject.
      return "RoboPair {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vc = ", _vc), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hms = ", _hms), false) + "\n}";
   }
}
