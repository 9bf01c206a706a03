/*
 * Drives the web app through the StandIn site's identity provider, as a browser would. signIn
 * starts at /authentication/login and expects a 302 to the provider's form. signInAt then scrapes
 * that form's inputs and action and posts them back with the credentials. submit carries the
 * provider's answer to the web app, either by following a 302 or by reposting the inputs of its
 * self-submitting form. The cookie jar in DrWebApp's client carries the session between these
 * steps, so they must run in order on one DrWebApp. The site is started once for this class.
 */
package com.vmware.srm.client.infrastructure.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

/**
 * Sign-in, session, protected paths and sign-out through the stand-in site's identity provider,
 * as a browser does them.
 */
public class WebSsoSignInTest {

   /**
    * Matches name and value attributes written in that order, with word-character names; an input
    * with its attributes in another order is not picked up.
    */
   private static final Pattern INPUT = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"");
   /**
    * Only the first action attribute in a page is used.
    */
   private static final Pattern ACTION = Pattern.compile("action=\"([^\"]*)\"");

   private static StandIn _site;

   @BeforeClass
   public static void startSite() throws Exception {
      _site = StandIn.start(Path.of("stubs/world.json"));
   }

   @AfterClass
   public static void stopSite() {
      _site.stop();
   }

   /** Signs in with the password and returns the identity provider's last answer. */
   public static HttpResponse<String> signIn(DrWebApp app, String password) throws Exception {
      return signIn(app, "administrator@vsphere.local", password);
   }

   public static HttpResponse<String> signIn(DrWebApp app, String user, String password) throws Exception {
      // The theme and success path ride along, so confirm can later send the browser to
      // /?drTheme=dark#/x.
      HttpResponse<String> login = app.get("/authentication/login?drTheme=dark&successRedirectPath="
            + URLEncoder.encode("#/x", StandardCharsets.UTF_8));
      assertEquals(302, login.statusCode());
      return signInAt(app, URI.create(login.headers().firstValue("Location").get()), user, password);
   }

   /** Fills in and posts the identity provider's sign-in form at the URI; returns the provider's answer. */
   public static HttpResponse<String> signInAt(DrWebApp app, URI formUri, String user, String password)
         throws Exception {
      String form = app.send(HttpRequest.newBuilder(formUri)).body();
      // Credentials come first, then every input the form carries, each value unescaped from HTML
      // and then URL-encoded.
      StringBuilder post = new StringBuilder("username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
            + "&password="
            + URLEncoder.encode(password, StandardCharsets.UTF_8));
      Matcher input = INPUT.matcher(form);
      while (input.find()) {
         post.append('&').append(input.group(1)).append('=')
               .append(URLEncoder.encode(unescape(input.group(2)), StandardCharsets.UTF_8));
      }
      // The action may be relative, so it is resolved against the form's own URI.
      return app.send(postForm(formUri.resolve(action(form)), post.toString()));
   }

   /**
    * Posts the identity provider's answer to the web app, as its self-submitting form does, or
    * follows its redirect (OAuth2).
    */
   public static HttpResponse<String> submit(DrWebApp app, HttpResponse<String> idpAnswer) throws Exception {
      // An OAuth2 provider answers with a redirect instead of a form page.
      if (idpAnswer.statusCode() == 302) {
         return app.send(HttpRequest.newBuilder(URI.create(idpAnswer.headers().firstValue("Location").get())));
      }
      StringBuilder post = new StringBuilder();
      Matcher input = INPUT.matcher(idpAnswer.body());
      while (input.find()) {
         // No ampersand goes before the first field, since here no credentials lead the body.
         post.append(post.length() == 0 ? "" : "&").append(input.group(1)).append('=')
               .append(URLEncoder.encode(unescape(input.group(2)), StandardCharsets.UTF_8));
      }
      // The action is taken as absolute and is unescaped, since the attribute may hold &amp; in
      // its query.
      return app.send(postForm(URI.create(unescape(action(idpAnswer.body()))), post.toString()));
   }

   static HttpRequest.Builder postForm(URI uri, String body) {
      return HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body));
   }

   static String sessionInfo(DrWebApp app, String csrf) throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(app.uri("/authentication/session"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.noBody());
      // A null csrf sends no token header.
      if (csrf != null) {
         request.header("x-csrf-token", csrf);
      }
      return app.send(request).body();
   }

   public static String csrfCookie(DrWebApp app) {
      // Relies on the cookie handler being the CookieManager that DrWebApp installs. The final get
      // throws when no csrf-token cookie is stored yet.
      return ((java.net.CookieManager) app.client.cookieHandler().get()).getCookieStore().getCookies()
            .stream().filter(c -> c.getName().equals("csrf-token")).findFirst().get().getValue();
   }

   private static String action(String html) {
      Matcher m = ACTION.matcher(html);
      assertTrue(html, m.find());
      return m.group(1);
   }

   private static String unescape(String html) {
      // &amp; is replaced last, so &amp;lt; becomes the literal &lt; rather than <.
      return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
   }

   @Test
   public void signsInKeepsTheSessionAndSignsOut() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         HttpResponse<String> acs = submit(app, signIn(app, "Admin-A1!"));
         // Only the path is compared, so the host and port form don't matter.
         assertEquals("/dr/authentication/confirm", URI.create(acs.headers().firstValue("Location").get()).getPath());
         HttpResponse<String> confirm = app.get("/authentication/confirm");
         assertEquals(app.uri("/?drTheme=dark#/x").toString(),
               confirm.headers().firstValue("Location").get());
         String csrf = csrfCookie(app);
         assertTrue(sessionInfo(app, csrf).contains("\"username\":\"administrator@vsphere.local\""));
         // With a session in place, login still answers 302.
         assertEquals(302, app.get("/authentication/login").statusCode());

         // Sign-out goes to the provider, which redirects back to the single-logout path. That
         // path sends the browser to the app root, and the old csrf token then shows the session
         // as unauthenticated.
         HttpResponse<String> logout = app.get("/authentication/logout");
         HttpResponse<String> idp = app.send(HttpRequest.newBuilder(
               URI.create(logout.headers().firstValue("Location").get())));
         URI back = URI.create(idp.headers().firstValue("Location").get());
         assertEquals("/dr/authentication/websso/slo", back.getPath());
         HttpResponse<String> slo = app.send(HttpRequest.newBuilder(back));
         assertEquals(app.uri("/").toString(), slo.headers().firstValue("Location").get());
         assertTrue(sessionInfo(app, csrf).contains("\"authenticated\":false"));
      }
   }

   @Test
   public void aWrongPasswordStaysAtTheForm() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         HttpResponse<String> answer = signIn(app, "wrong");
         assertEquals(200, answer.statusCode());
         // A wrong password gives the form back, password field and all, instead of a redirect.
         assertTrue(answer.body().contains("name=\"password\""));
      }
   }

   @Test
   public void protectedPathsNeedASessionAndTheCsrfToken() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         HttpRequest.Builder post = HttpRequest.newBuilder(app.uri("/data/getDrSitePairs"))
               .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.noBody());
         // Without a session the data path answers 401. After sign-in but without the x-csrf-token
         // header it answers 403.
         assertEquals(401, app.send(post).statusCode());
         submit(app, signIn(app, "Admin-A1!"));
         app.get("/authentication/confirm");
         assertEquals(403, app.send(post).statusCode());
      }
   }
}
