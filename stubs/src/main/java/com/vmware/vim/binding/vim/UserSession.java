// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim;

import java.io.Serializable;

/**
 * A session of a vCenter server.
 */
public class UserSession implements Serializable {

   private static final long serialVersionUID = 1L;

   public String key;
}
