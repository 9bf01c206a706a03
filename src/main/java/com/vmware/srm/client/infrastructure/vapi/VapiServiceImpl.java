/*
 * Opens one vAPI HTTP connection to the given URL and hands out typed service stubs over it. The
 * constructor builds the SSL, HTTP and client settings, opens the connection, and creates a stub
 * factory on the connection's API provider. Every stub created afterwards uses that connection,
 * and dispose disconnects it for all of them.
 */
package com.vmware.srm.client.infrastructure.vapi;

import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.srm.client.topology.impl.vmomi.ConnectionParams;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.net.URI;
import java.security.KeyStore;

public class VapiServiceImpl implements Disposable {
   private static final int IO_THREAD_COUNT = 2;

   private final ProtocolConnection _connection;
   private final StubFactory _stubFactory;

   /**
    * Uses the connect and socket timeouts from ConnectionParams.
    */
   public VapiServiceImpl(URI url, KeyStore sslStore) {
      this(url, sslStore, ConnectionParams.getConnectTimeout(), ConnectionParams.getSocketTimeout());
   }

   public VapiServiceImpl(URI url, KeyStore sslStore, int connectTimeoutMillis, int socketTimeoutMillis) {
      // Server certificates are checked against the trust store that SslTrust derives from the
      // given key store.
      HttpConfiguration.SslConfiguration sslConfig =
         new HttpConfiguration.SslConfiguration.Builder()
         .setTrustStore(SslTrust.get(sslStore).second())
         .getConfig();
      // Uses the Apache asynchronous HTTP client with two I/O threads; both timeouts are in
      // milliseconds.
      HttpConfiguration httpConfig = new HttpConfiguration.Builder()
         .setSslConfiguration(sslConfig)
         .setConnectTimeout(connectTimeoutMillis)
         .setSoTimeout(socketTimeoutMillis)
         .setLibraryType(HttpConfiguration.LibType.APACHE_HTTP_ASYNC_CLIENT)
         .setIoThreadCount(IO_THREAD_COUNT).getConfig();

      // The client is configured with the shared executor from ExecutorUtils.
      ClientConfiguration clientConfig = new ClientConfiguration.Builder()
         .setExecutor(ExecutorUtils.getExecutor())
         .getConfig();

      _connection = new ProtocolFactory().getHttpConnection(url.toString(), clientConfig, httpConfig);
      _stubFactory = new StubFactory(_connection.getApiProvider());
   }

   public <T extends Service> T createStub(Class<T> vapiService) {
      return _stubFactory.createStub(vapiService);
   }

   /**
    * Same as createStub(Class), with the per-stub configuration passed through to the factory.
    */
   public <T extends Service> T createStub(Class<T> vapiService, StubConfigurationBase stubConfig) {
      return _stubFactory.createStub(vapiService, stubConfig);
   }

   @Override
   public void dispose() {
      _connection.disconnect();
   }
}
