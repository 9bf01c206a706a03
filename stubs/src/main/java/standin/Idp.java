// Stand-in program: a site's WebSSO identity provider.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Serves, under /websso/SAML2/, the SAML metadata of the site's identity provider (Metadata/domain),
 * its sign-in page (SSO/domain) and its logout (SLO/domain). The sign-in page takes an
 * HTTP-Redirect AuthnRequest, signed by a solution user of the site when it carries a signature;
 * its form posts the user's name and password back, and for a user of the site it answers a form
 * that posts a SAML response, with a token of the site's STS, to the request's assertion
 * consumer URL. A LogoutRequest is answered with a LogoutResponse redirected to the logout URL that
 * the request names in its extensions.
 */
final class Idp implements HttpHandler {

   static final String PREFIX = "/websso/SAML2/";

   private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
   private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
   private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
   private static final String METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
   private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
   private static final long TOKEN_LIFETIME_SECONDS = 8 * 60 * 60;

   private final World.Site _site;
   private final String _baseUrl;
   private final String _certificate;
   private final Sts _sts;

   Idp(World.Site site, String baseUrl, String certificate, Sts sts) {
      _site = site;
      _baseUrl = baseUrl;
      _certificate = certificate;
      _sts = sts;
   }

   /** The entity id of the provider: the URL of its metadata. */
   static String entityId(World.Site site, String baseUrl) {
      return baseUrl + PREFIX + "Metadata/" + site.domain;
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try (exchange) {
         String path = exchange.getRequestURI().getPath();
         String method = exchange.getRequestMethod();
         Map<String, String> query = rawQuery(exchange.getRequestURI().getRawQuery());
         if (path.equals(PREFIX + "Metadata/" + _site.domain) && "GET".equals(method)) {
            send(exchange, 200, "application/samlmetadata+xml", metadata());
         } else if (path.equals(PREFIX + "SSO/" + _site.domain) && "GET".equals(method)) {
            Element request = checkRequest(query, "AuthnRequest");
            if (request == null) {
               send(exchange, 400, "text/plain", "Not a valid AuthnRequest");
            } else {
               send(exchange, 200, "text/html", signInPage(path, decode(query.get("SAMLRequest")),
                     query.containsKey("RelayState") ? decode(query.get("RelayState")) : null, null));
            }
         } else if (path.equals(PREFIX + "SSO/" + _site.domain) && "POST".equals(method)) {
            signIn(exchange, path, rawQuery(new String(exchange.getRequestBody().readAllBytes(),
                  StandardCharsets.UTF_8)));
         } else if (path.equals(PREFIX + "SLO/" + _site.domain) && "GET".equals(method)) {
            logout(exchange, query);
         } else {
            send(exchange, 404, "text/plain", "Not found");
         }
      }
   }

   private String metadata() {
      String validUntil = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
      String base = _baseUrl + PREFIX;
      return "<md:EntityDescriptor xmlns:md=\"" + METADATA + "\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + entityId(_site, _baseUrl)
            + "\" validUntil=\"" + validUntil + "\">"
            + "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLP + "\">"
            + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
            + _certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "<md:SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"" + base + "SLO/" + _site.domain + "\"/>"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:persistent</md:NameIDFormat>"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
            + "<md:SingleSignOnService Binding=\"" + REDIRECT + "\" Location=\"" + base + "SSO/" + _site.domain + "\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";
   }

   /**
    * Posts a SAML response to the request's consumer for a user of the site with the right
    * password; shows the form again otherwise.
    */
   private void signIn(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
      String samlRequest = decode(form.getOrDefault("SAMLRequest", ""));
      String relayState = form.containsKey("RelayState") ? decode(form.get("RelayState")) : null;
      Element request = parse(samlRequest, "AuthnRequest");
      if (request == null) {
         send(exchange, 400, "text/plain", "Not a valid AuthnRequest");
         return;
      }
      String user = decode(form.getOrDefault("username", ""));
      String password = decode(form.getOrDefault("password", ""));
      if (_site.users.stream().noneMatch(u -> u.name.equals(user) && u.password.equals(password))) {
         send(exchange, 200, "text/html", signInPage(path, samlRequest, relayState,
               "Wrong user name or password."));
         return;
      }
      String acs = request.getAttribute("AssertionConsumerServiceURL");
      String response = "<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml2=\"" + SAML + "\" ID=\"_"
            + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\""
            + html(acs) + "\" InResponseTo=\"" + html(request.getAttribute("ID")) + "\">"
            + "<saml2:Issuer>" + html(entityId(_site, _baseUrl)) + "</saml2:Issuer>"
            + "<samlp:Status><samlp:StatusCode Value=\"" + SUCCESS + "\"/></samlp:Status>"
            + _sts.issue(user, TOKEN_LIFETIME_SECONDS, "_" + UUID.randomUUID()) + "</samlp:Response>";
      send(exchange, 200, "text/html", "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
            + "<form method=\"post\" action=\"" + html(acs) + "\">"
            + "<input type=\"hidden\" name=\"SAMLResponse\" value=\""
            + Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)) + "\">"
            + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + html(relayState) + "\">")
            + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
   }

   /**
    * Answers a valid LogoutRequest with a successful LogoutResponse, redirected to the service
    * provider's logout URL.
    */
   private void logout(HttpExchange exchange, Map<String, String> query) throws IOException {
      Element request = checkRequest(query, "LogoutRequest");
      Element slo = request == null ? null
            : (Element) request.getElementsByTagNameNS(METADATA, "SingleLogoutService").item(0);
      if (slo == null) {
         send(exchange, 400, "text/plain", "Not a valid LogoutRequest");
         return;
      }
      String location = slo.getAttribute("Location");
      String response = "<samlp:LogoutResponse xmlns:samlp=\"" + SAMLP + "\" xmlns:saml2=\"" + SAML + "\" ID=\"_"
            + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\""
            + html(location) + "\" InResponseTo=\"" + html(request.getAttribute("ID")) + "\">"
            + "<saml2:Issuer>" + html(entityId(_site, _baseUrl)) + "</saml2:Issuer>"
            + "<samlp:Status><samlp:StatusCode Value=\"" + SUCCESS + "\"/></samlp:Status></samlp:LogoutResponse>";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
         out.write(response.getBytes(StandardCharsets.UTF_8));
      }
      exchange.getResponseHeaders().set("Location", location + (location.contains("?") ? "&" : "?")
            + "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()),
                  StandardCharsets.UTF_8)
            + (query.containsKey("RelayState") ? "&RelayState=" + query.get("RelayState") : ""));
      exchange.sendResponseHeaders(302, -1);
   }

   /**
    * The request of the query (an HTTP-Redirect binding), or null when it is not a request of the
    * kind with an issuer, or when it carries a signature that is not of the query by a solution
    * user of the site.
    */
   private Element checkRequest(Map<String, String> query, String kind) {
      String request = query.get("SAMLRequest");
      if (request == null || query.containsKey("Signature") && !signedBySolutionUser(query)) {
         return null;
      }
      return parse(decode(request), kind);
   }

   /**
    * The request, deflated and in Base64, when it is of the kind and has an issuer; else null.
    */
   private static Element parse(String base64, String kind) {
      try {
         byte[] xml = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)),
               new Inflater(true)).readAllBytes();
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(true);
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
         return kind.equals(root.getLocalName()) && root.getElementsByTagNameNS(SAML, "Issuer").getLength() > 0
               ? root : null;
      } catch (Exception e) {
         return null;
      }
   }

   private boolean signedBySolutionUser(Map<String, String> query) {
      String signed = "SAMLRequest=" + query.get("SAMLRequest")
            + (query.containsKey("RelayState") ? "&RelayState=" + query.get("RelayState") : "")
            + "&SigAlg=" + query.get("SigAlg");
      for (World.SolutionUser su : _site.solutionUsers) {
         try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                  .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(su.certificate)));
            // The key is always checked with SHA256withRSA: here SigAlg only joins the signed
            // text, whereas the SAML HTTP-Redirect binding takes the signature algorithm from
            // SigAlg.
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(cert.getPublicKey());
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.getDecoder().decode(decode(query.get("Signature"))))) {
               return true;
            }
         } catch (GeneralSecurityException | IllegalArgumentException e) {
            // not this solution user's
         }
      }
      return false;
   }

   private String signInPage(String path, String samlRequest, String relayState, String error) {
      return "<!DOCTYPE html><html><head><title>Sign in to " + _site.domain + "</title></head><body>"
            + (error == null ? "" : "<p class=\"error\">" + html(error) + "</p>")
            + "<form method=\"post\" action=\"" + path + "\">"
            + "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + html(samlRequest) + "\">"
            + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + html(relayState) + "\">")
            + "<label>User name <input name=\"username\"></label>"
            + "<label>Password <input type=\"password\" name=\"password\"></label>"
            + "<button type=\"submit\">Sign in</button></form></body></html>";
   }

   private static Map<String, String> rawQuery(String rawQuery) {
      Map<String, String> result = new LinkedHashMap<>();
      if (rawQuery != null) {
         for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
               result.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
         }
      }
      return result;
   }

   private static String decode(String raw) {
      return URLDecoder.decode(raw, StandardCharsets.UTF_8);
   }

   private static String html(String text) {
      return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }

   private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
   }
}
