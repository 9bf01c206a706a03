// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * A replication server's paired site.
 */
public interface RemoteSite extends ManagedObject {

   void getServerInfo(Future<RemoteServerInfo> result);
}
