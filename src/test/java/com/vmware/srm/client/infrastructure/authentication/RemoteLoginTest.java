/*
 * Runs two sites that share one StandIn site: site A's web app runs in this JVM, and site B's runs
 * in a child JVM started from this class's main with its own settings copy. start writes site B's
 * settings from stubs/dr-settings-site-b.properties and starts the child with them, using the key
 * store as its trust store. It then sets this JVM's settings for site A. stop kills the child and
 * waits for it. Each test gets site A through siteA, which polls site B's health until it answers.
 * The tests drive the remote log-in redirect chain and site B's token refresh endpoint.
 */
package com.vmware.srm.client.infrastructure.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandIn;

/**
 * Remote log-in across the sites, with OAuth2 and remote log-in on: site A's web app in this JVM,
 * site B's (with its own settings) in a child JVM, both on port 443 as the code expects.
 */
public class RemoteLoginTest {

   /**
    * Site B listens on a second loopback address, so both web apps can use port 443.
    */
   private static final URI SITE_B = URI.create("https://127.0.0.2:443/");
   private static final String PAIR = "'srmGuid':'" + DrUser.SRM_A + "','remoteSrmGuid':'" + DrUser.SRM_B + "'";
   /**
    * Takes the refresh token from the hidden input of the page that site B answers with.
    */
   private static final Pattern REFRESH_TOKEN = Pattern.compile("name=\"refreshtoken\" value=\"([^\"]*)\"");

   private static StandIn _site;
   private static Process _siteB;

   /** Site B's web app, until this process's input closes. */
   public static void main(String[] args) throws Exception {
      try (DrWebApp app = new DrWebApp(SITE_B)) {
         System.in.read();
      }
   }

   @BeforeClass
   public static void start() throws Exception {
      _site = StandIn.start(Path.of("stubs/world.json"));
      Path settingsB = OAuth2SignInTest.oauth2Settings("stubs/dr-settings-site-b.properties", true);
      // The child runs the same java and class path. Its output and errors go to
      // target/site-b.log, since nothing here reads them. The trust store lets the child's own
      // clients accept the key store's certificate.
      _siteB = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-D" + Config.SETTINGS_PROPERTY + "=" + settingsB,
            "-Djavax.net.ssl.trustStore=stubs/standin.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
            RemoteLoginTest.class.getName())
            .redirectErrorStream(true).redirectOutput(new File("target/site-b.log")).start();
      // Set after the child starts: the child gets its settings through -D, so this property only
      // affects site A in this JVM.
      System.setProperty(Config.SETTINGS_PROPERTY,
            OAuth2SignInTest.oauth2Settings("src/main/resources/dr-settings.properties", true).toString());
   }

   @AfterClass
   public static void stop() throws Exception {
      _siteB.destroy();
      // waitFor returns only once the child has exited, so its listener is gone when stop returns.
      _siteB.waitFor();
      System.clearProperty(Config.SETTINGS_PROPERTY);
      _site.stop();
   }

   /** Site A's web app, once site B's answers. */
   private static DrWebApp siteA() throws Exception {
      DrWebApp app = new DrWebApp();
      // Any answer ends the wait, whatever its status. Only an IOException retries, every 500 ms.
      // The failure at i == 120, the 121st, is rethrown, so the wait lasts about 60 s at most.
      for (int i = 0; ; i++) {
         try {
            app.send(HttpRequest.newBuilder(SITE_B.resolve("/dr/health")));
            return app;
         } catch (IOException e) {
            if (i == 120) {
               throw e;
            }
            Thread.sleep(500);
         }
      }
   }

   @Test
   public void theQueryPathAndHandlerSayRemoteLogInIsSupported() throws Exception {
      try (DrWebApp app = siteA()) {
         assertEquals("{\"supported\":true}",
               app.send(HttpRequest.newBuilder(SITE_B.resolve("/dr/remotelogin/oauth2/query"))).body());
         assertEquals(true, new DrUser(app).answer("getRemoteLoginQueryData?mode=free", "{" + PAIR + "}")
               .at("/data/supported").asBoolean());
      }
   }

   @Test
   public void logsThePairInThroughSiteBAndRefreshesItsToken() throws Exception {
      try (DrWebApp app = siteA()) {
         DrUser user = new DrUser(app);
         // The UI location where the whole remote log-in must end, by a redirect back to it.
         String here = app.uri("/#/x").toString();
         String request = user.answer("getRemoteLoginData?mode=free", "{'uiCurrentLocation':'" + here
               + "','uiHostnameInBrowser':'127.0.0.1'," + PAIR + "}").at("/data/value").asText();
         assertTrue(request, request.startsWith(SITE_B.resolve("/dr/remotelogin/oauth2/request?").toString()));
         // Site B redirects to the provider's form. signInAt posts site B's administrator there,
         // and submit follows the provider's redirect back to site B, whose answer page holds the
         // tokens.
         HttpResponse<String> provider = app.send(HttpRequest.newBuilder(URI.create(request)));
         URI providerForm = URI.create(provider.headers().firstValue("Location").get());
         HttpResponse<String> tokens = WebSsoSignInTest.submit(app,
               WebSsoSignInTest.signInAt(app, providerForm, "administrator@vsphere.local", "Admin-B1!"));
         // Posting that page's form, as the browser would, ends at the UI location given at the
         // start, and the pair then counts as authenticated.
         assertEquals(here, WebSsoSignInTest.submit(app, tokens).headers().firstValue("Location").get());
         assertEquals(true, user.answer("getSiteAuthenticatedData?mode=free", "{'serverGuid':'" + DrUser.VC_A
               + "','pairServerGuid':'" + DrUser.SRM_B + "'}").at("/data/authenticated").asBoolean());

         Matcher refreshToken = REFRESH_TOKEN.matcher(tokens.body());
         assertTrue(tokens.body(), refreshToken.find());
         // A refresh returns a SAML assertion and a new refresh token that differs from the old
         // one.
         JsonNode refreshed = DrUser.json(refresh(app, refreshToken.group(1)).body());
         assertTrue(refreshed.get("samlTokenAsXml").asText().contains("Assertion"));
         assertNotEquals(refreshToken.group(1), refreshed.get("refreshToken").asText());
         // The token is split as a JWT into header, payload and signature. Swapping in a different
         // payload while keeping the signature must be refused with 400.
         String[] parts = refreshToken.group(1).split("\\.");
         String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
               "{\"token\":\"x\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
         assertEquals(400, refresh(app, forged).statusCode());
      }
   }

   private static HttpResponse<String> refresh(DrWebApp app, String jwt) throws Exception {
      // The token is URL-encoded into the form body.
      return app.send(WebSsoSignInTest.postForm(SITE_B.resolve("/dr/remotelogin/oauth2/refresh"),
            "refresh_token=" + URLEncoder.encode(jwt, StandardCharsets.UTF_8)));
   }
}
