/*
 * vCenter server whose display name is the about name from its service content. It adds nothing
 * else to ServerImpl and has no pair setups.
 */
package com.vmware.srm.client.topology.impl.view.vc;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.srm.client.topology.impl.view.ServerImpl;
import com.vmware.srm.client.topology.impl.vmomi.vc.VcServiceImpl;

import java.util.List;

public class VcServerImpl extends ServerImpl<VcService> implements VcServer {

   public VcServerImpl(String guid, VcServiceImpl service, List<String> certificates) {
      super(guid, service, certificates);
   }

   @Override
   public Promise<String> getName() {
      // Goes through the service on each call, since this class caches no name.
      return service().getContent().thenApply(content -> content.about.name);
   }
}
