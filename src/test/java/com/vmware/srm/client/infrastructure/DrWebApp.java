package com.vmware.srm.client.infrastructure;

import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app from src/main/webapp with its real web.xml, in an embedded Jetty over HTTPS at the
 * shipped settings' appUrl (where the identity provider sends the browser back), and a client with a
 * cookie jar that trusts it and follows no redirect. The container scans target/classes as it scans
 * WEB-INF/classes under jetty:run (so the websocket endpoint is found); override descriptors, when
 * given, add to web.xml (test handlers).
 */
public class DrWebApp implements AutoCloseable {

   private static final String KEYSTORE = "stubs/standin.p12";

   private final Server _server = new Server();
   private final URI _appUrl;
   public final HttpClient client;

   public DrWebApp(String... overrideDescriptors) throws Exception {
      this(URI.create(shippedAppUrl()), overrideDescriptors);
   }

   /** The web app at the app URL (another site's, say) instead of the shipped settings' one. */
   public DrWebApp(URI appUrl, String... overrideDescriptors) throws Exception {
      _appUrl = appUrl;
      SslContextFactory.Server ssl = new SslContextFactory.Server();
      ssl.setKeyStorePath(KEYSTORE);
      ssl.setKeyStorePassword("changeit");
      ServerConnector connector = new ServerConnector(_server, ssl);
      connector.setHost(_appUrl.getHost());
      connector.setPort(_appUrl.getPort());
      _server.addConnector(connector);
      Configuration.ClassList.setServerDefault(_server).addBefore(
            JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
      WebAppContext webApp = new WebAppContext("src/main/webapp", "/dr");
      webApp.setExtraClasspath("target/classes");
      for (String descriptor : overrideDescriptors) {
         webApp.addOverrideDescriptor(descriptor);
      }
      webApp.setParentLoaderPriority(true);
      webApp.setThrowUnavailableOnStartupException(true);
      _server.setHandler(webApp);
      _server.start();
      client = HttpClient.newBuilder().sslContext(trustLocalhost())
            .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
   }

   /** The URI of the path under /dr, written as the container writes redirects (no default port). */
   public URI uri(String path) {
      String port = _appUrl.getPort() == 443 ? "" : ":" + _appUrl.getPort();
      return URI.create("https://" + _appUrl.getHost() + port + "/dr" + path);
   }

   public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
   }

   public HttpResponse<String> get(String path) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)));
   }

   @Override
   public void close() throws Exception {
      _server.stop();
   }

   private static String shippedAppUrl() throws Exception {
      Properties settings = new Properties();
      try (FileInputStream in = new FileInputStream("src/main/resources/dr-settings.properties")) {
         settings.load(in);
      }
      return settings.getProperty("appUrl");
   }

   private static SSLContext trustLocalhost() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(KEYSTORE)) {
         keyStore.load(in, "changeit".toCharArray());
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);
      return context;
   }
}
