/*
 * Connects to a lookup service and lists its registrations. create() builds a vmomi client for the
 * URL, and getContent() fetches the root service content through a retrying wrapper. list() takes
 * that content's registration reference, queries it by kind and converts each result through
 * LsppNode. Every list() call shares the content fetch, so only the first call, or one after a
 * failure, reaches the server for it.
 */
package com.vmware.srm.client.topology.impl.lspp;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.AsyncOpRetryWrapper;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppNode;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A connection to a lookup service, trusted by the thumbprint of its certificate.
 */
public class LsppServiceImpl {

   /**
    * The versions of the lookup service API; the app speaks v2.
    */
   public enum VmodlVersion {
      v2
   }

   /**
    * The fixed reference of the lookup service's root object, from which the service content is
    * retrieved.
    */
   private static final ManagedObjectReference SERVICE_INSTANCE =
         new ManagedObjectReference("LookupServiceInstance", "ServiceInstance");

   private final Client _client;
   private final AsyncOpRetryWrapper<ServiceContent> _content;

   private LsppServiceImpl(Client client) {
      _client = client;
      // The supplier starts a new fetch whenever the wrapper calls it; the stub fills the promise
      // asynchronously.
      _content = new AsyncOpRetryWrapper<>(() -> {
         FuturePromise<ServiceContent> result = new FuturePromise<>();
         _client.createStub(ServiceInstance.class, SERVICE_INSTANCE).retrieveServiceContent(result);
         return result;
      });
   }

   public static LsppServiceImpl create(URI url, String thumbprint, VmodlVersion version) {
      SslTrust.TrustData trust = SslTrust.get(thumbprint);
      return new LsppServiceImpl(ClientUtils.createClient(url, trust.second(), trust.first()));
   }

   /**
    * The service content, fetched once; fetched again after a failure.
    */
   public Promise<ServiceContent> getContent() {
      return _content.get();
   }

   /**
    * The registrations of the kind.
    */
   public Promise<List<LsppService>> list(Types.LsppType type) {
      // The filter matches on product and type only, as Types gives them.
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(type.getVmodlType());
      return getContent()
            .thenCompose(content -> {
               FuturePromise<ServiceRegistration.Info[]> result = new FuturePromise<>();
               createStub(content.getServiceRegistration()).list(filter, result);
               return result;
            })
            .thenApply(infos -> infos == null ? List.of()
                  : Arrays.stream(infos).map(LsppNode::createService).collect(Collectors.toList()));
   }

   public ServiceRegistration createStub(ManagedObjectReference ref) {
      return _client.createStub(ServiceRegistration.class, ref);
   }

   /**
    * Shuts the shared client down; stubs from createStub use the same client.
    */
   public void dispose() {
      _client.shutdown();
   }
}
