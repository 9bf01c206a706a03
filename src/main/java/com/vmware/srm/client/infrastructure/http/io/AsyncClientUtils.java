/*
 * Builds Apache asynchronous HTTP clients whose HTTPS connections are checked by a
 * ThumbprintTrustManager made from a key store and a ThumbprintVerifier. The public createClient
 * overloads catch checked failures and go through createClientInt, which builds a pooled
 * connection manager (TLS context, I/O reactor, scheme registry) and then the client. Connect
 * timeouts, and the socket timeout when none is passed, are read from Config.get(). The client is
 * returned unstarted and unclosed; the caller owns it.
 */
package com.vmware.srm.client.infrastructure.http.io;

import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;

/**
 * Utilities for dealing with HTTP clients.
 */
public class AsyncClientUtils {

   // Private routines to get a custom client

   private static CloseableHttpAsyncClient createClientInt(KeyStore keyStore,
         ThumbprintVerifier verifier,
         long socketTimeout) throws IOException, GeneralSecurityException {
      // The connection manager, and so any TLS or reactor failure, comes before the client is
      // built.
      return createClientInt(createConnectionManager(keyStore, verifier), socketTimeout);
   }

   private static CloseableHttpAsyncClient createClientInt(NHttpClientConnectionManager connectionManager,
         long socketTimeout) {
      // The default config has a null proxy, so requests go direct unless a caller supplies a
      // config from createRequestConfig(proxy).
      return HttpAsyncClients.custom()
            // Use the custom connection manager
            .setConnectionManager(connectionManager)
            // Create our standard request configurations
            .setDefaultRequestConfig(createRequestConfig(null, socketTimeout))
            // Build the client
            .build();
   }

   private static PoolingNHttpClientConnectionManager createConnectionManager(KeyStore keyStore,
         ThumbprintVerifier verifier) throws IOException, GeneralSecurityException {
      // This one trust manager instance is passed down to both the SSL context and the hostname
      // verifier, so certificate and host checks share its state.
      ThumbprintTrustManager trustManager = new ThumbprintTrustManager(keyStore, verifier);
      return createConnectionManager(trustManager);
   }

   private static ConnectingIOReactor createIOReactor()
         throws IOReactorException {
      Config config = Config.get();
     // The reactor's timeouts always come from Config and ignore the socketTimeout argument. The
     // long values are narrowed to int, so anything above Integer.MAX_VALUE wraps.
     IOReactorConfig reactorConfig = IOReactorConfig.custom()
             .setSoTimeout((int) config.getSocketTimeout())
             .setConnectTimeout((int) config.getConnectTimeout())
             .build();

      return new DefaultConnectingIOReactor(reactorConfig);
   }

   private static PoolingNHttpClientConnectionManager createConnectionManager(
         ThumbprintTrustManager trustManager) throws IOException, GeneralSecurityException {
      TrustManager trustAllCerts[] = new TrustManager[] { trustManager };

      // The context is pinned to TLSv1.2. The null key-manager and SecureRandom arguments leave
      // those to the platform defaults.
      SSLContext ctx = SSLContext.getInstance("TLSv1.2");
      ctx.init(null, trustAllCerts, null);

      // The pool needs a running reactor and the scheme registry, so both are made before it.
      ConnectingIOReactor ioReactor = createIOReactor();

      Registry<SchemeIOSessionStrategy> sessionStrategyRegistry =
            createSchemeRegistry(ctx, trustManager);

      return new PoolingNHttpClientConnectionManager(ioReactor, sessionStrategyRegistry);

   }

   private static Registry<SchemeIOSessionStrategy> createSchemeRegistry(SSLContext sslContext,
         ThumbprintTrustManager trustManager) {
      // Only "http" and "https" are registered. Plain http uses a no-op session strategy, and
      // https layers TLS from the context above.
      RegistryBuilder<SchemeIOSessionStrategy>  registryBuilder = RegistryBuilder
            .<SchemeIOSessionStrategy> create()
            .register("http", NoopIOSessionStrategy.INSTANCE);
      registryBuilder
            .register("https", new SSLIOSessionStrategy(sslContext,
                             new ThumbprintTrustManager.HostnameVerifier(trustManager)));
      return registryBuilder.build();
   }

   public static RequestConfig createRequestConfig(URI proxy) {
         return createRequestConfig(proxy, Config.get().getSocketTimeout());
    }

   /**
    * The proxy's host, port and scheme are copied into an HttpHost. A URI without a port yields -1
    * from getPort.
    */
   public static RequestConfig createRequestConfig(URI proxy, long socketTimeout) {
      HttpHost proxyHost = null;
       if (proxy != null) {
          proxyHost = new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getScheme());
       }
       // Expect-continue is off. The connect timeout always comes from Config, whatever
       // socketTimeout is passed.
       return RequestConfig.custom()
             .setExpectContinueEnabled(false)
             .setSocketTimeout((int) socketTimeout)
             .setConnectTimeout((int) Config.get().getConnectTimeout())
             .setCookieSpec(CookieSpecs.STANDARD)
             .setProxy(proxyHost)
             .build();
   }

   /**
    * The socket timeout falls back to the configured value.
    */
   static CloseableHttpAsyncClient createClient(KeyStore sslStore, ThumbprintVerifier verifier) {
      return createClient(sslStore, verifier, Config.get().getSocketTimeout());
   }

   static CloseableHttpAsyncClient createClient(KeyStore sslStore, ThumbprintVerifier verifier, long socketTimeout) {
      try {
         return createClientInt(sslStore, verifier, socketTimeout);
      } catch (Exception e) {
         // Checked I/O and security exceptions are turned into the unchecked exception that
         // Exceptions.getRuntimeException returns, so callers need not declare them.
         throw Exceptions.getRuntimeException(e);
      }
   }

   /**
    * The connect timeout is the reactor's, from Config, which is where callers take it from.
    */
   static CloseableHttpAsyncClient createClient(KeyStore sslStore, ThumbprintVerifier verifier,
         int connectTimeout, int socketTimeout) {
      // The int socket timeout widens to long, and connectTimeout is not passed on.
      return createClient(sslStore, verifier, socketTimeout);
   }
}
