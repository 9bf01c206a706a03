/*
 * Replication-server view that calls through HmsService and whose pairs are HmsPairSetup
 * instances.
 */
package com.vmware.srm.client.topology.client.view.availability.hms;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;

/**
 * A replication server.
 */
public interface HmsServer extends ExtensionServer<HmsService> {

   /**
    * Narrows the element type so callers get HmsPairSetup without casting.
    */
   @Override
   Stream<HmsPairSetup> getPairs();
}
