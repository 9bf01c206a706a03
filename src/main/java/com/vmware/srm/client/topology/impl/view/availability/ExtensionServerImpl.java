/*
 * Base of recovery and replication servers, which have a vCenter and pair setups. The subclass's
 * readPairs() runs behind loggedIn() through a retry wrapper, so pairs are read only after the
 * log-in resolves. They are exposed as a stream that ServersViewImpl filters by pair GUID.
 */
package com.vmware.srm.client.topology.impl.view.availability;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.common.AsyncOpRetryWrapper;
import com.vmware.srm.client.topology.impl.view.ServerImpl;

import java.util.List;

/**
 * A recovery or replication server on its vCenter server, with the pair setups read from its
 * remote sites once it is logged in (again after a failure).
 */
public abstract class ExtensionServerImpl<S extends Service<?, ?>, P extends PairSetup<?>>
      extends ServerImpl<S> implements ExtensionServer<S> {

   private final VcServer _vc;
   /**
    * Before login() is called, loggedIn() rejects with NotAuthenticated, so this read rejects too.
    */
   private final AsyncOpRetryWrapper<List<P>> _pairs =
         new AsyncOpRetryWrapper<>(() -> loggedIn().thenCompose(unused -> readPairs()));

   protected ExtensionServerImpl(String guid, S service, List<String> certificates, VcServer vc) {
      super(guid, service, certificates);
      _vc = vc;
   }

   @Override
   public VcServer vc() {
      return _vc;
   }

   @Override
   public Stream<P> getPairs() {
      return _pairs.get().toStream().flatMap(Streams::from);
   }

   /**
    * Subclasses fetch their remote sites from the service. In the code here it is called only from
    * the _pairs supplier.
    */
   protected abstract Promise<List<P>> readPairs();
}
