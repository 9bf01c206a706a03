// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * A recovery server's entry object.
 */
public interface ServiceInstance extends ManagedObject {

   void retrieveContent(Future<ServiceInstanceContent> result);

   /**
    * The content, as a property.
    */
   void getContent(Future<ServiceInstanceContent> result);
}
