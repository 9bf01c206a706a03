/*
 * Extends InventoryData with a description, and a group starts as not expandable, unlike
 * FolderInventoryData.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class GroupData extends InventoryData {
   private String _description;

   public GroupData() {
      setExpandable(false);
   }

   public String getDescription() {
      return _description;
   }
   public void setDescription(String description) {
      this._description = description;
   }

   /**
    * Prints the description first, then the InventoryData fields under a super entry.
    */
   @Override
   public String toString() {
      return "GroupData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_description = ", _description), false)
            + StringUtil.indent("\nsuper = " + (super.toString()), false) + "\n}";
   }
}
