package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * The context for a DrRequestHandler invocation for SRM "Server Save" requests.
 *
 */
public interface SrmRequestContext
extends ExtRequestContext<SrmServer, SrmPairSetup, SrmServersView>
{
   // nothing to implement
}
