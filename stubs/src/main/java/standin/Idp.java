// Stand-in program: a site's WebSSO identity provider.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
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
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Serves, under /websso/SAML2/, the SAML metadata of the site's identity provider (Metadata/domain)
 * and its sign-in page (SSO/domain), which takes an HTTP-Redirect AuthnRequest, signed by a
 * solution user of the site when it carries a signature.
 */
final class Idp implements HttpHandler {

   static final String PREFIX = "/websso/SAML2/";

   private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

   private final World.Site _site;
   private final String _baseUrl;
   private final String _certificate;

   Idp(World.Site site, String baseUrl, String certificate) {
      _site = site;
      _baseUrl = baseUrl;
      _certificate = certificate;
   }

   /** The entity id of the provider: the URL of its metadata. */
   String entityId() {
      return _baseUrl + PREFIX + "Metadata/" + _site.domain;
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try (exchange) {
         String path = exchange.getRequestURI().getPath();
         if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method not allowed");
         } else if (path.equals(PREFIX + "Metadata/" + _site.domain)) {
            send(exchange, 200, "application/samlmetadata+xml", metadata());
         } else if (path.equals(PREFIX + "SSO/" + _site.domain)) {
            Map<String, String> query = rawQuery(exchange.getRequestURI().getRawQuery());
            String error = checkRequest(query);
            if (error != null) {
               send(exchange, 400, "text/plain", error);
            } else {
               send(exchange, 200, "text/html", signInPage(path, query));
            }
         } else {
            send(exchange, 404, "text/plain", "Not found");
         }
      }
   }

   private String metadata() {
      String validUntil = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
      String base = _baseUrl + PREFIX;
      return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + entityId()
            + "\" validUntil=\"" + validUntil + "\">"
            + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
            + _certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "<md:SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"" + base + "SLO/" + _site.domain + "\"/>"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:persistent</md:NameIDFormat>"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
            + "<md:SingleSignOnService Binding=\"" + REDIRECT + "\" Location=\"" + base + "SSO/" + _site.domain + "\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";
   }

   /**
    * The reason the sign-in request is refused, or null: it must inflate to an AuthnRequest with
    * an issuer, and a signature must be of the query and by a solution user of the site.
    */
   private String checkRequest(Map<String, String> query) {
      String request = query.get("SAMLRequest");
      if (request == null) {
         return "No SAMLRequest";
      }
      try {
         byte[] xml = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(decode(request))),
               new Inflater(true)).readAllBytes();
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(true);
         Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
         if (!"AuthnRequest".equals(root.getLocalName())
               || root.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").getLength() == 0) {
            return "Not an AuthnRequest with an issuer";
         }
      } catch (Exception e) {
         return "Malformed SAMLRequest: " + e;
      }
      if (query.containsKey("Signature") && !signedBySolutionUser(query)) {
         return "Bad signature";
      }
      return null;
   }

   private boolean signedBySolutionUser(Map<String, String> query) {
      String signed = "SAMLRequest=" + query.get("SAMLRequest")
            + (query.containsKey("RelayState") ? "&RelayState=" + query.get("RelayState") : "")
            + "&SigAlg=" + query.get("SigAlg");
      for (World.SolutionUser su : _site.solutionUsers) {
         try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                  .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(su.certificate)));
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

   private String signInPage(String path, Map<String, String> query) {
      String relayState = query.get("RelayState");
      return "<!DOCTYPE html><html><head><title>Sign in to " + _site.domain + "</title></head><body>"
            + "<form method=\"post\" action=\"" + path + "\">"
            + "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + html(decode(query.get("SAMLRequest"))) + "\">"
            + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + html(decode(relayState)) + "\">")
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
