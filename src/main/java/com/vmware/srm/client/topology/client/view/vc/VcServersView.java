/*
 * Servers view that adds a stream of only the local VC servers.
 */
package com.vmware.srm.client.topology.client.view.vc;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.ServersView;

public interface VcServersView extends ServersView {

   Stream<VcServer> getLocalVcServers();
}
