/*
 * Connects to a vCenter server's vmomi endpoint through the hooks of VmomiServiceImpl. It reads
 * the session manager and the property collector from public fields of the service instance
 * content, not from getters. Login goes through the token provider's login stub and drops the
 * returned user session, so the base gets a Promise<Void> as it does from the other clients.
 * Logout and the property collector serve the base's dispose and getServiceInstance.
 */
package com.vmware.srm.client.topology.impl.vmomi.vc;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.security.KeyStore;
import java.util.Locale;

/**
 * A client of a vCenter server.
 */
public class VcServiceImpl extends VmomiServiceImpl<ServiceInstance, ServiceInstanceContent> implements VcService {

   /**
    * Type and value are both ServiceInstance; the base adds the server GUID in getServiceInstance.
    */
   private static final ManagedObjectReference SERVICE_INSTANCE =
         new ManagedObjectReference("ServiceInstance", "ServiceInstance");

   public VcServiceImpl(URI url, KeyStore trustStore, TokenProvider tokenProvider) {
      super(url, trustStore, tokenProvider, SERVICE_INSTANCE, "/sdk/vimServiceVersions.xml",
            "com.vmware.vim.binding.vim.version");
   }

   @Override
   protected void retrieveContent(ServiceInstance serviceInstance, Future<ServiceInstanceContent> result) {
      serviceInstance.retrieveContent(result);
   }

   @Override
   protected Promise<Void> login(ServiceInstanceContent content) {
      // Here loginByToken yields a UserSession; the final thenApply maps it to null to fit
      // Promise<Void>.
      return getTokenProvider().createLoginStub(this.<SessionManager>createStub(content.sessionManager))
            .thenCompose(sm -> {
               FuturePromise<UserSession> result = new FuturePromise<>();
               sm.loginByToken(Locale.getDefault().toString(), result);
               return result;
            })
            .thenApply(session -> null);
   }

   @Override
   protected Promise<Void> logout(ServiceInstanceContent content) {
      FuturePromise<Void> result = new FuturePromise<>();
      this.<SessionManager>createStub(content.sessionManager).logout(result);
      return result;
   }

   @Override
   protected ManagedObjectReference getPropertyCollector(ServiceInstanceContent content) {
      // Its server GUID becomes the GUID on the base's service instance stub.
      return content.propertyCollector;
   }
}
