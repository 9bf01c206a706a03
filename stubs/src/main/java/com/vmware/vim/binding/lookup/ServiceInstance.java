// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * The lookup service's entry object.
 */
public interface ServiceInstance extends ManagedObject {

   void retrieveServiceContent(Future<ServiceContent> result);
}
