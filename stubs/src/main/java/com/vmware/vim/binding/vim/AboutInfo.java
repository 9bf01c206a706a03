// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim;

import java.io.Serializable;

/**
 * What a vCenter server says about itself: its name.
 */
public class AboutInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   public String name;
}
