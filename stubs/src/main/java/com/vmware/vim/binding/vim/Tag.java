// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim;

import java.io.Serializable;

/**
 * A system tag of an entity.
 */
public class Tag implements Serializable {

   private static final long serialVersionUID = 1L;

   public String key;
}
