/*
 * Connects to a recovery server's vmomi endpoint through the hooks of VmomiServiceImpl, as the
 * replication client does, but with a versions path given by the caller. It also loads the VMODL
 * type map in the background. The base's createStub looks up that map to pick a binding class, and
 * callers can wait on VMODL_INIT to know the load has ended. Login and logout both act on the
 * session manager named by the service instance content, which the base fetches first.
 */
package com.vmware.srm.client.topology.impl.vmomi.srm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * A client of a recovery server.
 */
public class SrmServiceImpl extends VmomiServiceImpl<ServiceInstance, ServiceInstanceContent> implements SrmService {

   /**
    * Reads the binding types into the VMODL type map, in the background from the first use of
    * this class on.
    */
   public static final class VmodlInit {
      /**
       * Counts from one down to zero once the load ends, and waiters block until then.
       */
      private final CountDownLatch _done = new CountDownLatch(1);

      private VmodlInit() {
         // Runs on the shared executor, so the constructor, and with it class initialization, does
         // not block on the load.
         ExecutorUtils.getExecutor().execute(() -> {
            try {
               VmodlTypeMap.Factory.getTypeMap();
            } finally {
               // Counting down in finally frees the waiters even when the load throws; the failure
               // itself is not passed on to them.
               _done.countDown();
            }
         });
      }

      /**
       * Returns once the load has ended, whether it succeeded or not; throws InterruptedException
       * if the waiting thread is interrupted.
       */
      public void waitToComplete() throws InterruptedException {
         _done.await();
      }
   }

   /**
    * Built during class initialization, so the load starts the first time this class is
    * initialized.
    */
   public static final VmodlInit VMODL_INIT = new VmodlInit();

   private static final ManagedObjectReference SERVICE_INSTANCE =
         new ManagedObjectReference("DrServiceInstance", "DrServiceInstance");

   /**
    * @param versionsPath the path of the server's versions file
    */
   public SrmServiceImpl(URI url, KeyStore trustStore, TokenProvider tokenProvider, String versionsPath) {
      // The base resolves versionsPath against the server URL.
      super(url, trustStore, tokenProvider, SERVICE_INSTANCE, versionsPath, "com.vmware.vim.binding.dr.version");
   }

   @Override
   protected void retrieveContent(ServiceInstance serviceInstance, Future<ServiceInstanceContent> result) {
      serviceInstance.retrieveContent(result);
   }

   @Override
   protected Promise<Void> login(ServiceInstanceContent content) {
      // The login stub comes asynchronously from the token provider, then loginByToken sends the
      // default locale's string.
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
      // A plain stub is used; dispose in the base shuts the client down even if this fails.
      this.<SessionManager>createStub(content.getSessionManager()).logout(result);
      return result;
   }

   @Override
   protected ManagedObjectReference getPropertyCollector(ServiceInstanceContent content) {
      return content.getPropertyCollector();
   }
}
