package com.vmware.srm.client.topology.client.view.vc;

import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;

/**
 * A vCenter server.
 */
public interface VcServer extends Server<VcService> {
}
