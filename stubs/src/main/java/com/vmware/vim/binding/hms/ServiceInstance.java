// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * A replication server's entry object.
 */
public interface ServiceInstance extends ManagedObject {

   void retrieveContent(Future<ServiceInstanceContent> result);
}
