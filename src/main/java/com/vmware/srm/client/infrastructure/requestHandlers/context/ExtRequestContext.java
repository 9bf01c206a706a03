package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;

/**
 * The context for a DrRequestHandler invocation for 'Server Save' requests.
 *
 */
public interface ExtRequestContext<T extends ExtensionServer<?>,
                                   S extends PairSetup<T>,
                                   V extends ExtensionServersView> extends DrRequestContext<V>
{
   /** Gets extension data extracted from the view. */
   T extServer();

   /** Gets pair setup data extracted from the view. */
   S pairSetup();
}
