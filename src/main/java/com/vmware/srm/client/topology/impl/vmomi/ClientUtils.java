package com.vmware.srm.client.topology.impl.vmomi;

import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Helpers of the vmomi clients.
 */
public final class ClientUtils {

   public static ManagedObjectReference createMoRef(String type, String value, String serverGuid) {
      return new ManagedObjectReference(type, value, serverGuid);
   }

   /**
    * A client of a server endpoint with the settings' timeouts, trusting what the store or the
    * verifier trusts.
    */
   public static Client createClient(URI url, KeyStore trustStore, ThumbprintVerifier verifier) {
      try {
         return Client.create(url, trustStore, verifier, ConnectionParams.getConnectTimeout(),
               ConnectionParams.getSocketTimeout());
      } catch (GeneralSecurityException e) {
         throw Exceptions.getRuntimeException(e);
      }
   }

   private ClientUtils() {
   }
}
