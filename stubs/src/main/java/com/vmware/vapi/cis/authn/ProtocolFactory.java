// Stand-in for the SDK class of the same name.
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.concurrent.CompletableFuture;

/**
 * Makes connections to vAPI endpoints. A call goes over the vmomi client's RPC: to the object of
 * the service's name, with the SAML token of the call's security context.
 */
public class ProtocolFactory {

   static final String OBJECT = "vapi";

   public ProtocolConnection getHttpConnection(String url, ClientConfiguration clientConfig,
         HttpConfiguration httpConfig) {
      HttpConfiguration.SslConfiguration ssl = httpConfig.getSslConfiguration();
      Client client;
      try {
         client = Client.create(URI.create(url), ssl == null ? null : ssl.getTrustStore(), null,
               httpConfig.getConnectTimeout(), httpConfig.getSoTimeout());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot connect to " + url, e);
      }
      ApiProvider provider = (service, operation, args, context) -> {
         String token = context == null || context.retrieveSecurityContext() == null
               ? null : context.retrieveSecurityContext().getSamlToken();
         // The callbacks run on the client configuration's executor.
         return client.call(new ManagedObjectReference(service, OBJECT), operation, args, token)
               .whenCompleteAsync((result, exc) -> { }, clientConfig.getExecutor());
      };
      return new ProtocolConnection() {
         @Override
         public ApiProvider getApiProvider() {
            return provider;
         }

         @Override
         public void disconnect() {
            client.shutdown();
         }
      };
   }
}
