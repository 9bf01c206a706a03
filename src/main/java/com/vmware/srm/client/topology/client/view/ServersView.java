package com.vmware.srm.client.topology.client.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;

/**
 * Finds servers: the local ones, and the pair servers of their pair setups.
 */
public interface ServersView {

   /**
    * The servers of the local site, vCenter servers included.
    */
   Stream<? extends Server<?>> getLocalServers();

   /**
    * A local server, or a logged-in pair server or its vCenter, by GUID.
    */
   <T extends Server<?>> Promise<T> getServerBy(String guid);
}
