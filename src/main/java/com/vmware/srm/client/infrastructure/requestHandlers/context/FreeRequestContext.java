/*
 * Fixes the base request context's view type to plain ServersView.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.topology.client.view.ServersView;

public interface FreeRequestContext extends DrRequestContext<ServersView> {
}
