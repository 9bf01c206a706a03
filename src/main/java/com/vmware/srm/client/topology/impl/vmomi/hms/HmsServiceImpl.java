/*
 * Connects to a replication server's vmomi endpoint by filling the hooks that VmomiServiceImpl
 * calls. The base's retry wrapper fetches the service instance content through retrieveContent.
 * The base's login() waits for that content before it calls login here, and its dispose() calls
 * logout before it shuts the client down. The version comes from /hms/hmsServiceVersions.xml,
 * resolved against the server URL and named in the hms binding version package.
 */
package com.vmware.srm.client.topology.impl.vmomi.hms;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.security.KeyStore;
import java.util.Locale;

/**
 * A client of a replication server.
 */
public class HmsServiceImpl extends VmomiServiceImpl<ServiceInstance, ServiceInstanceContent> implements HmsService {

   /**
    * Carries no server GUID; getServiceInstance in the base builds a copy that has the property
    * collector's GUID.
    */
   private static final ManagedObjectReference SERVICE_INSTANCE =
         new ManagedObjectReference("HmsServiceInstance", "HmsServiceInstance");

   public HmsServiceImpl(URI url, KeyStore trustStore, TokenProvider tokenProvider) {
      super(url, trustStore, tokenProvider, SERVICE_INSTANCE, "/hms/hmsServiceVersions.xml",
            "com.vmware.vim.binding.hms.version");
   }

   @Override
   protected void retrieveContent(ServiceInstance serviceInstance, Future<ServiceInstanceContent> result) {
      serviceInstance.retrieveContent(result);
   }

   @Override
   protected Promise<Void> login(ServiceInstanceContent content) {
      // The token provider turns the session-manager stub into a login stub asynchronously, then
      // loginByToken sends the default locale's string, such as en_US.
      return getTokenProvider().createLoginStub(this.<SessionManager>createStub(content.getSessionManager()))
            .thenCompose(sm -> {
               FuturePromise<Void> result = new FuturePromise<>();
               sm.loginByToken(Locale.getDefault().toString(), result);
               return result;
            });
   }

   @Override
   protected Promise<Void> logout(ServiceInstanceContent content) {
      FuturePromise<Void> result = new FuturePromise<>();
      // Uses a plain stub, not the login stub; the base's dispose logs any failure and shuts the
      // client down either way.
      this.<SessionManager>createStub(content.getSessionManager()).logout(result);
      return result;
   }

   @Override
   protected ManagedObjectReference getPropertyCollector(ServiceInstanceContent content) {
      // The base puts this reference's server GUID on the service instance stub it builds.
      return content.getPropertyCollector();
   }
}
