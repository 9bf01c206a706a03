package com.vmware.srm.client.topology.client;

import com.vmware.srm.client.topology.client.view.ServersView;

/**
 * A user's servers: the vCenter, recovery and replication servers of the site, logged in with
 * the user's token, and their pairs.
 */
public interface Topology {

   /**
    * The one view of the servers; it is also a VcServersView, SrmServersView, HmsServersView and
    * ExtensionServersView.
    */
   <V extends ServersView> V getView();

   /**
    * Whether the topology is built and not yet destroyed.
    */
   boolean isAuthenticated();
}
