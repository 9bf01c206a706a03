/*
 * Extends InventoryData with a list of child inventory items and marks each folder as expandable
 * from construction.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FolderInventoryData extends InventoryData {

   private List<InventoryData> _children;

   public FolderInventoryData() {
      setExpandable(true);
   }

   public List<InventoryData> getChildren() {
      return _children;
   }

   public void setChildren(List<InventoryData> children) {
      _children = children;
   }

   /**
    * Creates the list lazily on the first add, so getChildren returns null until a child is added
    * or setChildren is called. After setChildren, later adds go into the caller's list.
    */
   public void addChild(InventoryData item) {
      if (_children == null) {
         _children = new ArrayList<InventoryData>();
      }
      _children.add(item);
   }

   @Override
   public String toString() {
      return "FolderInventoryData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_children = ", _children), false)
            + StringUtil.indent("\nsuper = " + (super.toString()), false) + "\n}";
   }
}
