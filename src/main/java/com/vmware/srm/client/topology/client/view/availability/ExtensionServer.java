package com.vmware.srm.client.topology.client.view.availability;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.Service;

/**
 * A recovery or replication server: an extension of a vCenter server, paired with servers of
 * other sites.
 */
public interface ExtensionServer<S extends Service<?, ?>> extends Server<S> {

   /**
    * The pair server is not available: the cause tells why.
    */
   class GetPairFailedException extends Exception {
      private static final long serialVersionUID = 1L;

      public GetPairFailedException(String pairServerGuid) {
         super("Pair server " + pairServerGuid + " is not available.");
      }

      public GetPairFailedException(String pairServerGuid, Throwable cause) {
         super("Pair server " + pairServerGuid + " is not available.", cause);
      }
   }

   VcServer vc();

   /**
    * The pair setups, read from the server's remote sites.
    */
   Stream<? extends PairSetup<?>> getPairs();
}
