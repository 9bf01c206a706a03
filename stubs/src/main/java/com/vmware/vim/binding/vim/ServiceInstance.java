// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

/**
 * A vCenter server's entry object.
 */
public interface ServiceInstance extends ManagedObject {

   void retrieveContent(Future<ServiceInstanceContent> result);

   /**
    * The server's clock; needs a session.
    */
   void currentTime(Future<Calendar> result);
}
