// Stand-in for the SDK class of the same name.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

/**
 * The context that one call is made in.
 */
public class InvocationConfig {

   private final ExecutionContext _executionContext;

   public InvocationConfig(ExecutionContext executionContext) {
      _executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() {
      return _executionContext;
   }
}
