package com.vmware.srm.client.topology.client.view.availability.hms;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;

public interface HmsServersView extends ExtensionServersView {

   Stream<HmsServer> getLocalHmsServers();

   /**
    * A local or logged-in pair replication server, by GUID.
    */
   Promise<HmsServer> getHmsBy(String hmsGuid);
}
