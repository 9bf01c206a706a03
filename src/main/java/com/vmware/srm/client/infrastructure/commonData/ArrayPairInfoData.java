/*
 * Holds the names of an array pair and of its local and remote array managers as a mutable DrData
 * value. Each name has a plain getter and setter, the copy constructor clones another instance
 * field by field, and toString renders all three names for logging.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

/*
 * This class represents pair of arrays
 */
public class ArrayPairInfoData implements DrData {

   private String _arrayPairName; // array pair name
   private String _localArrayManagerName; // local array manager name
   private String _remoteArrayManagerName; // remote array manager name

   public ArrayPairInfoData() {
   }

   /**
    * Copies the three string references from orig, which must not be null or a
    * NullPointerException is thrown; sharing them is harmless because String is immutable.
    */
   public ArrayPairInfoData(ArrayPairInfoData orig) {
      _arrayPairName = orig._arrayPairName;
      _localArrayManagerName = orig._localArrayManagerName;
      _remoteArrayManagerName = orig._remoteArrayManagerName;
   }

   public String getArrayPairName() {
      return _arrayPairName;
   }

   public void setArrayPairName(String arrayPairName) {
      _arrayPairName = arrayPairName;
   }

   public String getLocalArrayManagerName() {
      return _localArrayManagerName;
   }

   public void setLocalArrayManagerName(String localArrayManagerName) {
      _localArrayManagerName = localArrayManagerName;
   }

   public String getRemoteArrayManagerName() {
      return _remoteArrayManagerName;
   }

   public void setRemoteArrayManagerName(String remoteArrayManagerName) {
      _remoteArrayManagerName = remoteArrayManagerName;
   }

   @Override
   public String toString() {
      // Prints the two manager names before the pair name, so the output order differs from the
      // field order, with each member on its own indented line.
      return "ArrayPairInfoData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localArrayManagerName = ", _localArrayManagerName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteArrayManagerName = ", _remoteArrayManagerName), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayPairName = ", _arrayPairName), false) + "\n}";
   }

}
