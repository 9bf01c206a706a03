package com.vmware.srm.client.topology.impl.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Helpers of the services.
 */
public final class Utils {

   /**
    * The property collector of the server of the service (a VmomiServiceImpl).
    */
   public static Promise<ManagedObjectReference> getPropertyCollectorForService(Service<?, ?> service) {
      return ((VmomiServiceImpl<?, ?>) service).getPropertyCollector();
   }

   private Utils() {
   }
}
