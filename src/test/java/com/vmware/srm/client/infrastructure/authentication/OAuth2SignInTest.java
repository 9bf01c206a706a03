/*
 * Runs sign-in and sign-out through the OAuth2 provider of the StandIn site loaded from
 * stubs/world.json. The web app reads a settings copy written by oauth2Settings. start launches
 * the site and points Config.SETTINGS_PROPERTY at that copy before any test builds a DrWebApp, and
 * stop clears the property and stops the site. The tests reuse WebSsoSignInTest's browser steps;
 * its submit follows the provider's 302 rather than posting a form. oauth2Settings is public
 * static so RemoteLoginTest can build the settings for both of its sites.
 */
package com.vmware.srm.client.infrastructure.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandIn;

/**
 * Sign-in through the stand-in's OAuth2 provider and sign-out, with OAuth2 on in the settings.
 */
public class OAuth2SignInTest {

   private static StandIn _site;

   @BeforeClass
   public static void start() throws Exception {
      _site = StandIn.start(Path.of("stubs/world.json"));
      // The property must be set before a DrWebApp starts. Remote log-in stays off here, which
      // theQueryPathSaysNoWhileRemoteLogInIsOff checks.
      System.setProperty(Config.SETTINGS_PROPERTY, oauth2Settings("src/main/resources/dr-settings.properties", false)
            .toString());
   }

   @AfterClass
   public static void stop() {
      System.clearProperty(Config.SETTINGS_PROPERTY);
      _site.stop();
   }

   /** A copy of the settings file with OAuth2 on, and remote log-in as given (its key stores found from the copy). */
   public static Path oauth2Settings(String file, boolean remoteLogin) throws Exception {
      Properties settings = new Properties();
      try (FileInputStream in = new FileInputStream(file)) {
         settings.load(in);
      }
      // Key store paths in the file are relative to it, so each is resolved against the original
      // file's folder to keep it pointing at the same store once the copy sits in the temp folder.
      // Both keys must be present, since a missing one gives resolveSibling a null.
      for (String keyStore : new String[] {"keyStore", "webSsoKeyStore"}) {
         settings.setProperty(keyStore, Path.of(file).toAbsolutePath().resolveSibling(settings.getProperty(keyStore))
               .normalize().toString());
      }
      settings.setProperty("vidmEnabled", "true");
      settings.setProperty("extRemoteLoginEnabled", String.valueOf(remoteLogin));
      Path copy = Files.createTempFile("dr-settings", ".properties");
      // The copy is deleted only when this JVM exits, so it outlives each test, and
      // RemoteLoginTest's child process can read its own copy meanwhile.
      copy.toFile().deleteOnExit();
      try (FileOutputStream out = new FileOutputStream(copy.toFile())) {
         settings.store(out, null);
      }
      return copy;
   }

   @Test
   public void signsInThroughTheProviderAndOut() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         HttpResponse<String> login = WebSsoSignInTest.submit(app, WebSsoSignInTest.signIn(app, "Admin-A1!"));
         // The provider's redirect lands on the app, which sends the browser on to the confirm
         // path. The expected value comes from app.uri so its port form matches the container's.
         assertEquals(app.uri("/authentication/confirm").toString(), login.headers().firstValue("Location").get());
         // Visits the confirm step, as the browser would, before the session and its csrf-token
         // cookie are read.
         app.get("/authentication/confirm");
         String csrf = WebSsoSignInTest.csrfCookie(app);
         assertTrue(WebSsoSignInTest.sessionInfo(app, csrf).contains("\"username\":\"administrator@vsphere.local\""));

         // Here sign-out answers 200 with a page and makes no round trip to the provider, unlike
         // the WebSso flow; the old csrf token then shows the session as unauthenticated.
         HttpResponse<String> logout = app.get("/authentication/logout");
         assertEquals(200, logout.statusCode());
         assertTrue(logout.body().contains("You have signed out."));
         assertTrue(WebSsoSignInTest.sessionInfo(app, csrf).contains("\"authenticated\":false"));
      }
   }

   @Test
   public void aWrongPasswordStaysAtTheProvider() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         HttpResponse<String> answer = WebSsoSignInTest.signIn(app, "wrong");
         assertEquals(200, answer.statusCode());
         assertTrue(answer.body().contains("Wrong user name or password."));
      }
   }

   @Test
   public void theQueryPathSaysNoWhileRemoteLogInIsOff() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         // With extRemoteLoginEnabled false in the copy, the query path answers supported false.
         assertEquals("{\"supported\":false}", app.get("/remotelogin/oauth2/query").body());
      }
   }
}
