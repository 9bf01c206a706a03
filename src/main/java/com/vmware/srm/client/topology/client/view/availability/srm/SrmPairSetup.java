/*
 * Pair setup type whose servers are SrmServer instances.
 */
package com.vmware.srm.client.topology.client.view.availability.srm;

import com.vmware.srm.client.topology.client.view.availability.PairSetup;

public interface SrmPairSetup extends PairSetup<SrmServer> {
}
