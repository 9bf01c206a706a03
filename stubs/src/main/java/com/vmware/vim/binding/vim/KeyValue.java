// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim;

import java.io.Serializable;

/**
 * A key and a text value.
 */
public class KeyValue implements Serializable {

   private static final long serialVersionUID = 1L;

   public String key;
   public String value;

   public String getKey() {
      return key;
   }

   public String getValue() {
      return value;
   }
}
