/*
 * Wraps a single ProtectionGroupState as a DrData value that is set at construction and can be
 * replaced through setCustomState.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

/*
 * Shared DR Data object for protection group state property and updates
 */
public class GroupStateData implements DrData {
   /**
    * The only field; the constructor and the setter both write it directly.
    */
   private ProtectionGroupState _customState;

   /**
    * There is no no-argument constructor, so callers must supply a state, which may be null.
    */
   public GroupStateData(ProtectionGroupState state) {
      _customState = state;
   }

   public ProtectionGroupState getCustomState() {
      return _customState;
   }

   public void setCustomState(ProtectionGroupState state) {
      _customState = state;
   }

   @Override
   public String toString() {
      return "GroupStateData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_customState = ",  _customState), false) + "\n}";
   }

}
