package com.vmware.srm.client.topology.client.view.availability.srm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;

public interface SrmServersView extends ExtensionServersView {

   Stream<SrmServer> getLocalSrmServers();

   /**
    * A local or logged-in pair recovery server, by GUID.
    */
   Promise<SrmServer> getSrmBy(String srmGuid);

   /**
    * The local recovery servers of the vCenter server.
    */
   Stream<SrmServer> getSrmsFor(String vcGuid);
}
