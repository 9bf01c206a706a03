// Stand-in program: plays the servers of the sites of a world file, over HTTPS on loopback.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one HTTPS server per site of the world, on the site's host and the world's port, with
 * the key pair of the world's key store (a path relative to the world file). Each serves the
 * site's lookup service, the STS of its SSO registration, its WebSSO identity provider, its
 * vCenter's vAPI endpoint and OAuth2 identity provider, and its vCenter, SRM and HMS servers;
 * the vCenters' message catalogs are the folder "catalogs" beside the world file.
 */
public final class StandIn {

   private static final String STS_ENDPOINT = "com.vmware.cis.cs.identity.sso";
   private static final String VAPI_ENDPOINT = "com.vmware.vapi.endpoint";

   private final List<HttpsServer> _servers = new ArrayList<>();
   private final ExecutorService _executor = Executors.newCachedThreadPool();

   /**
    * Usage: StandIn [world.json]; the default is stubs/world.json.
    */
   public static void main(String[] args) throws Exception {
      Path world = Path.of(args.length > 0 ? args[0] : "stubs/world.json");
      start(world);
      System.out.println("Stand-in started from " + world.toAbsolutePath());
   }

   public static StandIn start(Path worldFile) throws Exception {
      World world = new ObjectMapper().readValue(worldFile.toFile(), World.class);
      char[] password = world.keyStorePassword.toCharArray();
      KeyStore keyStore = KeyStore.getInstance(
            worldFile.toAbsolutePath().resolveSibling(world.keyStore).toFile(), password);
      String alias = keyStore.aliases().nextElement();
      PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
      X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
      String certificate = Base64.getEncoder().encodeToString(cert.getEncoded());
      String thumbprint = ThumbprintTrustManager.getThumbprint(cert);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, password);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);

      StandIn standIn = new StandIn();
      try {
         for (World.Site site : world.sites) {
            String baseUrl = "https://" + site.host + ":" + world.port;
            Sts sts = new Sts(site, key, cert, Idp.entityId(site, baseUrl));
            Idp idp = new Idp(site, baseUrl, certificate, sts);
            OAuth2 oauth2 = new OAuth2(site, baseUrl, key, cert.getPublicKey());
            Rpc rpc = new Rpc();
            Rpc.Server lookup = new Rpc.Server(sts);
            Lookup.register(lookup, site, baseUrl, certificate);
            rpc.add(site.lookupPath, lookup);
            for (World.Service service : site.services) {
               for (World.Endpoint endpoint : service.endpoints) {
                  if (STS_ENDPOINT.equals(endpoint.type)) {
                     Rpc.Server server = new Rpc.Server(sts);
                     server.add("SecurityTokenService", "STS", sts);
                     rpc.add(endpoint.path, server);
                  } else if (VAPI_ENDPOINT.equals(endpoint.type)) {
                     rpc.add(endpoint.path, Vapi.server(sts, oauth2));
                  } else if ("vmomi".equals(endpoint.protocol) && !service.down) {
                     Servers.register(rpc, world, service, endpoint, sts, thumbprint,
                           worldFile.toAbsolutePath().resolveSibling("catalogs"));
                  }
               }
            }
            HttpsServer server = HttpsServer.create(new InetSocketAddress(site.host, world.port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(standIn._executor);
            server.createContext("/", rpc);
            server.createContext(Idp.PREFIX, idp);
            server.createContext(OAuth2.PREFIX, oauth2);
            server.start();
            standIn._servers.add(server);
         }
      } catch (Exception e) {
         standIn.stop();
         throw e;
      }
      return standIn;
   }

   public void stop() {
      _servers.forEach(s -> s.stop(0));
      _executor.shutdownNow();
   }

   private StandIn() {
   }
}
