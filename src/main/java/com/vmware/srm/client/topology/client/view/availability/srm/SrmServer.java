package com.vmware.srm.client.topology.client.view.availability.srm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;

/**
 * A recovery server; it has one pair at most.
 */
public interface SrmServer extends ExtensionServer<SrmService> {

   /**
    * The pair setup, or null for an unpaired server.
    */
   Promise<SrmPairSetup> getPair();

   @Override
   Stream<SrmPairSetup> getPairs();
}
