// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/**
 * A message by catalog key, with its arguments.
 */
public class LocalizableMessage implements Serializable {

   private static final long serialVersionUID = 1L;

   public String key;
   public KeyAnyValue[] arg;

   public String getKey() {
      return key;
   }

   public KeyAnyValue[] getArg() {
      return arg;
   }
}
