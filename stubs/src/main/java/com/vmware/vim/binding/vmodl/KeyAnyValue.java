// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/**
 * A key and a value of any type.
 */
public class KeyAnyValue implements Serializable {

   private static final long serialVersionUID = 1L;

   public String key;
   public Object value;

   public String getKey() {
      return key;
   }

   public Object getValue() {
      return value;
   }
}
