// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * A replication server's view of its paired sites.
 */
public interface SiteManager extends ManagedObject {

   /**
    * The references of the remote sites (remote.RemoteSite objects).
    */
   void getRemoteSiteList(Future<ManagedObjectReference[]> result);
}
