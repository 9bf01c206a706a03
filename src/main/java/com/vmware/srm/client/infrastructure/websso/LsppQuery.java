/*
 * Queries a lookup service for service registrations and turns the results into LsppService
 * models. Each query fetches the service content and builds a registration stub. It then pairs the
 * stub with the local site id from a wrapped getSiteId call and lists the registrations that match
 * the filter. All work is asynchronous and returned as a Promise, and dispose releases the
 * underlying service.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.AsyncOpRetryWrapper;
import com.vmware.srm.client.topology.impl.lspp.LsppServiceImpl;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppNode;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

public class LsppQuery implements Disposable {
   private final LsppServiceImpl _service;
   private final AsyncOpRetryWrapper<String> _getSiteId;

   public LsppQuery(URI lsppUrl, String lsppThumbprint) {
      _service = LsppServiceImpl.create(lsppUrl, lsppThumbprint, LsppServiceImpl.VmodlVersion.v2);
      // The site id lookup is wrapped once per instance, and every query uses it through
      // _getSiteId.get().
      _getSiteId = new AsyncOpRetryWrapper<>(() -> getSiteId(_service));
   }

   public Promise<Set<LsppService>> query(Types.LsppType type) {
      Validate.notNull(type, "type");
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(type.getVmodlType());
      // Only the service type is set, so the result is every registration of that type in the
      // local site.
      return query(filter, true);
   }

   public Promise<Set<LsppService>> query(ServiceRegistration.Filter filter) {
      // The caller's filter is changed: its site id is overwritten with the local site id before
      // listing.
      return query(filter, true);
   }

   /**
    * With useLocalSiteId false the filter keeps its own site id; both public overloads pass true.
    */
   private Promise<Set<LsppService>> query(ServiceRegistration.Filter filter, boolean useLocalSiteId) {
      Validate.notNull(filter, "filter");
      return _service.getContent()
            .thenApply(ServiceContent::getServiceRegistration)
            .thenApply(_service::createStub)
            .thenCombineCompose(
                  useLocalSiteId ? _getSiteId.get() : Promises.resolve(filter.getSiteId()),
                  (sr, siteId) -> {
                     // Writes into the filter object that was passed in, so a filter reused across
                     // queries keeps the last site id set on it.
                     filter.setSiteId(siteId);
                     FuturePromise<ServiceRegistration.Info[]> result = new FuturePromise<>();
                     sr.list(filter, result);
                     return result;
                  })
            .thenApply(serviceInfos -> {
               // A null or empty array yields an immutable empty set. Otherwise the LinkedHashSet
               // keeps the order in which the registrations were listed.
               if (ArrayUtils.isEmpty(serviceInfos)) {
                  return Collections.emptySet();
               } else {
                  Set<LsppService> result = new LinkedHashSet<>();
                  for (ServiceRegistration.Info info : serviceInfos) {
                     result.add(LsppNode.createService(info));
                  }
                  return result;
               }
            });
   }

   @Override
   public void dispose() {
      _service.dispose();
   }

   /**
    * Goes through the same content and stub steps as query, then completes with the site id
    * reported by the registration stub.
    */
   private Promise<String> getSiteId(LsppServiceImpl service) {
      return service.getContent()
            .thenApply(ServiceContent::getServiceRegistration)
            .thenApply(service::createStub)
            .thenCompose(sr -> {
               FuturePromise<String> siteId = new FuturePromise<>();
               sr.getSiteId(siteId);
               return siteId;
            });
   }

}
