// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

/**
 * A recovery server's view of its paired sites.
 */
public interface SiteManager extends ManagedObject {

   /**
    * The references of the remote sites (site.RemoteSite objects).
    */
   @managedObjectType("com.vmware.vim.binding.dr.site.RemoteSite")
   void getRemoteSiteList(Future<ManagedObjectReference[]> result);
}
