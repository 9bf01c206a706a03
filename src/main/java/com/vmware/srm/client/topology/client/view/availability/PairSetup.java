package com.vmware.srm.client.topology.client.view.availability;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The pairing of a local server with a server of another site.
 */
public interface PairSetup<T extends ExtensionServer<?>> {

   T server();

   /**
    * The logged-in pair server; rejects with an ExtensionServer.GetPairFailedException whose cause
    * tells why there is none (NotAuthenticated: not logged in).
    */
   Promise<T> getPairServer();

   /**
    * Resolves once the pair server is logged in (a pair log-in logs it in); rejects as
    * getPairServer() does otherwise.
    */
   default Promise<Void> remoteLogin() {
      return getPairServer().thenApply(pairServer -> null);
   }

   String pairServerGuid();

   String pairServerName();

   String pairVcGuid();

   String pairVcName();

   /**
    * The local server's object for the remote site.
    */
   ManagedObjectReference pairServerVmomiRef();
}
