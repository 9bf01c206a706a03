/*
 * Pair setup type whose servers are HmsServer instances.
 */
package com.vmware.srm.client.topology.client.view.availability.hms;

import com.vmware.srm.client.topology.client.view.availability.PairSetup;

public interface HmsPairSetup extends PairSetup<HmsServer> {
}
