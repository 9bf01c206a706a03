package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;

/**
 * The context for a DrRequestHandler invocation for HMS "Server Save" requests.
 *
 */
public interface HmsRequestContext
extends ExtRequestContext<HmsServer, HmsPairSetup, HmsServersView>
{
   // nothing to implement
}
