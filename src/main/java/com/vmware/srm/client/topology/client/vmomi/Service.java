package com.vmware.srm.client.topology.client.vmomi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;

/**
 * Calls a server's API.
 *
 * @param <I> the server's service instance
 * @param <C> the content of the service instance
 */
public interface Service<I extends ManagedObject, C> {

   URI getServerUrl();

   Promise<I> getServiceInstance();

   /**
    * The content of the service instance, retrieved once.
    */
   Promise<C> getContent();

   /**
    * The newest API version that both the server and this client speak.
    */
   Promise<VmodlVersion> getVersion();

   /**
    * A stub of the server object, in the session of this service.
    */
   <T extends ManagedObject> T createStub(ManagedObjectReference ref);
}
