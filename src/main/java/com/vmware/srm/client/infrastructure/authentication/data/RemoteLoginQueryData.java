/*
 * Carries a single supported flag as response data; the no-argument constructor leaves it at
 * Java's default of false until setSupported is called, while the other constructor sets it
 * directly.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

public class RemoteLoginQueryData implements DrData {

   private boolean _supported;

   public RemoteLoginQueryData() {}

   public RemoteLoginQueryData(boolean supported) {
      _supported = supported;
   }

   public boolean isSupported() {
      return _supported;
   }

   public void setSupported(boolean supported) {
      _supported = supported;
   }

   @Override
   public String toString() {
      return "RemoteLoginQueryData{" +
            "_supported=" + _supported +
            '}';
   }
}
