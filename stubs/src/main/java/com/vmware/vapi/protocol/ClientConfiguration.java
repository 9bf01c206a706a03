// Stand-in for the SDK class of the same name.
package com.vmware.vapi.protocol;

import java.util.concurrent.Executor;

/**
 * Settings of a vAPI client: the executor its callbacks run on.
 */
public final class ClientConfiguration {

   public static final class Builder {
      private Executor _executor = Runnable::run;

      public Builder setExecutor(Executor executor) {
         _executor = executor;
         return this;
      }

      public ClientConfiguration getConfig() {
         return new ClientConfiguration(_executor);
      }
   }

   private final Executor _executor;

   private ClientConfiguration(Executor executor) {
      _executor = executor;
   }

   public Executor getExecutor() {
      return _executor;
   }
}
