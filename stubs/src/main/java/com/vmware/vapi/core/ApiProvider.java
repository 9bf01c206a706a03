// Stand-in for the SDK interface of the same name.
package com.vmware.vapi.core;

import java.util.concurrent.CompletableFuture;

/**
 * Carries the calls of stubs to a vAPI endpoint.
 */
public interface ApiProvider {

   /**
    * Calls the operation of the service (the simple name of its binding interface) with the
    * arguments, in the context (null for an anonymous call).
    */
   CompletableFuture<Object> invoke(String service, String operation, Object[] args,
         ExecutionContext context);
}
