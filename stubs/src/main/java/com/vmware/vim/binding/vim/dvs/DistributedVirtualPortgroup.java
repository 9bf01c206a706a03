// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * A port group of a distributed switch.
 */
public interface DistributedVirtualPortgroup extends Network {

   enum BackingType {
      nsx
   }

   /**
    * The port group's settings: its backing type, a BackingType name.
    */
   class ConfigInfo implements Serializable {
      private static final long serialVersionUID = 1L;

      public String backingType;
   }

   void getConfig(Future<ConfigInfo> result);
}
