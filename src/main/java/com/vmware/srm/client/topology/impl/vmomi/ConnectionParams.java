package com.vmware.srm.client.topology.impl.vmomi;

import com.vmware.srm.client.topology.impl.init.Config;

/**
 * The timeouts of connections to the servers, in milliseconds, from the settings.
 */
public final class ConnectionParams {

   public static int getConnectTimeout() {
      return (int) Config.get().getConnectTimeout();
   }

   public static int getSocketTimeout() {
      return (int) Config.get().getSocketTimeout();
   }

   private ConnectionParams() {
   }
}
