// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

/**
 * The lookup service's root objects.
 */
public class ServiceContent implements Serializable {

   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference serviceRegistration;

   public ServiceContent(ManagedObjectReference serviceRegistration) {
      this.serviceRegistration = serviceRegistration;
   }

   public ManagedObjectReference getServiceRegistration() {
      return serviceRegistration;
   }
}
