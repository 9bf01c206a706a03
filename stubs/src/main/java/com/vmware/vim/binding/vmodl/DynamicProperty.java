// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/**
 * A property path of an object and its value.
 */
public class DynamicProperty implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String name;
   private final Object val;

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   public String getName() {
      return name;
   }

   public Object getVal() {
      return val;
   }

   @Override
   public String toString() {
      return name + "=" + val;
   }
}
