package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.topology.client.Topology;

/**
 * Supplies the Topology; every context built by RequestContextImpl implements it.
 */
public interface GetTopology {
   /** Gets the Topology instance. */
   Topology get();
}
