/*
 * Groups the vCenter pair, the HMS pair and any number of SRM pairs that make up one site pairing
 * into a mutable DrData bean.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DrSitePair implements DrData {

   private ServerPair _vcPair;

   private ServerPair _hmsPair;
   /**
    * Starts as an empty list, so getSrmPairs is non-null until setSrmPairs replaces it, possibly
    * with null. The getter returns this same list, so callers can add pairs to it directly.
    */
   private List<ServerPair> _srmPairs = new ArrayList<>();

   public ServerPair getVcPair() {
      return _vcPair;
   }

   public void setVcPair(ServerPair vcPair) {
      _vcPair = vcPair;
   }

   public List<ServerPair> getSrmPairs() {
      return _srmPairs;
   }

   public void setSrmPairs(List<ServerPair> srmPairs) {
      _srmPairs = srmPairs;
   }

   public ServerPair getHmsPair() {
      return _hmsPair;
   }

   public void setHmsPair(ServerPair hmsPair) {
      _hmsPair = hmsPair;
   }

   @Override
   public String toString() {
      // The label reads "SitePairData", not the class name, which matters when searching logs.
      return "SitePairData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vcPair = ", _vcPair), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_srmPairs = ", _srmPairs), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hmsPair = ", _hmsPair), false)
            + "\n}";
   }

}
