// Stand-in program: a site's OAuth2 identity provider.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, under /oauth2/, the authorize endpoint (a sign-in form for the site's users that
 * redirects back with a one-time code and the state) and the token endpoint (a code or a refresh
 * token, with the client's Basic credentials, for signed JWT access, refresh and id tokens).
 */
final class OAuth2 implements HttpHandler {

   static final String PREFIX = "/oauth2/";

   private static final long CODE_LIFETIME_MS = 60_000;
   private static final long ACCESS_LIFETIME_S = 3600;
   private static final long REFRESH_LIFETIME_S = 86400;
   private static final ObjectMapper MAPPER = new ObjectMapper();

   /** What a code was issued for. */
   private static final class Grant {
      final String user;
      final String clientId;
      final String redirectUri;
      final long expiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;

      Grant(String user, String clientId, String redirectUri) {
         this.user = user;
         this.clientId = clientId;
         this.redirectUri = redirectUri;
      }
   }

   private final World.Site _site;
   private final String _baseUrl;
   private final PrivateKey _key;
   private final PublicKey _publicKey;
   private final Map<String, Grant> _codes = new ConcurrentHashMap<>();

   OAuth2(World.Site site, String baseUrl, PrivateKey key, PublicKey publicKey) {
      _site = site;
      _baseUrl = baseUrl;
      _key = key;
      _publicKey = publicKey;
   }

   private String issuer() {
      return _baseUrl + PREFIX;
   }

   URI authorizeUrl() {
      return URI.create(_baseUrl + PREFIX + "authorize");
   }

   URI tokenUrl() {
      return URI.create(_baseUrl + PREFIX + "token");
   }

   /**
    * The claims of a valid token that this provider issued for this use (access, id or refresh),
    * or null.
    */
   Map<String, Object> verify(String jwt, String use) {
      Map<String, Object> claims = jwt == null ? null : Jwt.verify(jwt, _publicKey);
      return claims != null && use.equals(claims.get("token_use")) && issuer().equals(claims.get("iss"))
            ? claims : null;
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try (exchange) {
         String path = exchange.getRequestURI().getPath();
         String method = exchange.getRequestMethod();
         if (path.equals(PREFIX + "authorize") && "GET".equals(method)) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String error = checkAuthorize(query);
            // A known client with a wrong response_type gets a 400 here, where RFC 6749 redirects
            // back with error=unsupported_response_type.
            send(exchange, error == null ? 200 : 400, error == null ? "text/html" : "text/plain",
                  error == null ? signInPage(query, null) : error);
         } else if (path.equals(PREFIX + "authorize") && "POST".equals(method)) {
            signIn(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
         } else if (path.equals(PREFIX + "token") && "POST".equals(method)) {
            token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
         } else {
            send(exchange, 404, "text/plain", "Not found");
         }
      }
   }

   /**
    * The reason the authorize request is refused, or null: a known client, a code response and a
    * redirect URI.
    */
   private String checkAuthorize(Map<String, String> params) {
      if (secretOf(params.get("client_id")) == null) {
         return "Unknown client_id";
      }
      if (!"code".equals(params.get("response_type"))) {
         return "response_type must be code";
      }
      // A redirect_uri is required and any value is accepted, since no registered URI is compared;
      // RFC 6749 lets a client with a registered redirect URI leave it out.
      return params.get("redirect_uri") == null ? "No redirect_uri" : null;
   }

   private void signIn(HttpExchange exchange, Map<String, String> params) throws IOException {
      String error = checkAuthorize(params);
      if (error != null) {
         send(exchange, 400, "text/plain", error);
         return;
      }
      String user = params.get("username");
      boolean known = _site.users.stream()
            .anyMatch(u -> u.name.equalsIgnoreCase(user) && u.password.equals(params.get("password")));
      if (!known) {
         send(exchange, 200, "text/html", signInPage(params, "Wrong user name or password."));
         return;
      }
      String code = UUID.randomUUID().toString();
      _codes.put(code, new Grant(user, params.get("client_id"), params.get("redirect_uri")));
      String redirect = params.get("redirect_uri");
      String state = params.get("state");
      exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
            + "code=" + encode(code) + (state == null ? "" : "&state=" + encode(state)));
      exchange.sendResponseHeaders(302, -1);
   }

   private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
      // Client credentials are read only from the Basic header, so client_id and client_secret
      // sent in the body, which RFC 6749 also allows, are ignored.
      String clientId = client(exchange.getRequestHeaders().getFirst("Authorization"));
      if (clientId == null) {
         send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
         return;
      }
      String user = null;
      if ("authorization_code".equals(params.get("grant_type"))) {
         Grant grant = _codes.remove(String.valueOf(params.get("code")));
         if (grant != null && grant.expiresAt > System.currentTimeMillis()
               && grant.clientId.equals(clientId) && grant.redirectUri.equals(params.get("redirect_uri"))) {
            user = grant.user;
         }
      } else if ("refresh_token".equals(params.get("grant_type"))) {
         Map<String, Object> claims = verify(params.get("refresh_token"), "refresh");
         if (claims != null && clientId.equals(claims.get("aud"))) {
            user = (String) claims.get("sub");
         }
      }
      // An unsupported or missing grant_type also gets invalid_grant, where RFC 6749 names
      // unsupported_grant_type.
      if (user == null) {
         send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
         return;
      }
      Map<String, Object> tokens = new LinkedHashMap<>();
      tokens.put("access_token", token(user, clientId, "access", ACCESS_LIFETIME_S));
      tokens.put("refresh_token", token(user, clientId, "refresh", REFRESH_LIFETIME_S));
      tokens.put("id_token", token(user, clientId, "id", ACCESS_LIFETIME_S));
      tokens.put("token_type", "Bearer");
      tokens.put("expires_in", ACCESS_LIFETIME_S);
      send(exchange, 200, "application/json", MAPPER.writeValueAsString(tokens));
   }

   private String token(String user, String clientId, String use, long lifetimeSeconds) {
      long now = System.currentTimeMillis() / 1000;
      Map<String, Object> claims = new LinkedHashMap<>();
      claims.put("iss", issuer());
      claims.put("sub", user);
      claims.put("aud", clientId);
      claims.put("iat", now);
      claims.put("exp", now + lifetimeSeconds);
      claims.put("jti", UUID.randomUUID().toString());
      claims.put("token_use", use);
      return Jwt.sign(claims, _key);
   }

   /**
    * The client of Basic credentials with its secret, or null.
    */
   private String client(String authorization) {
      if (authorization == null || !authorization.startsWith("Basic ")) {
         return null;
      }
      String credentials;
      try {
         // The id and secret are not URL-decoded after Base64, unlike RFC 6749, which form-encodes
         // them before Basic encoding, so the two differ for ids or secrets with reserved
         // characters.
         credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
         return null;
      }
      int colon = credentials.indexOf(':');
      String id = colon < 0 ? null : credentials.substring(0, colon);
      String secret = secretOf(id);
      return secret != null && secret.equals(credentials.substring(colon + 1)) ? id : null;
   }

   private String secretOf(String clientId) {
      return _site.oauth2Clients.stream().filter(c -> c.id.equals(clientId))
            .map(c -> c.secret).findFirst().orElse(null);
   }

   private String signInPage(Map<String, String> params, String error) {
      StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in to ")
            .append(html(_site.name)).append("</title></head><body>");
      if (error != null) {
         page.append("<p>").append(html(error)).append("</p>");
      }
      page.append("<form method=\"post\" action=\"").append(PREFIX).append("authorize\">");
      // Only these four fields survive the sign-in form, so scope, nonce and code_challenge are
      // dropped: no token carries a scope or nonce, and no code_verifier is checked.
      for (String name : new String[] {"client_id", "redirect_uri", "response_type", "state"}) {
         if (params.get(name) != null) {
            page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                  .append(html(params.get(name))).append("\">");
         }
      }
      return page.append("<label>User name <input name=\"username\"></label>")
            .append("<label>Password <input type=\"password\" name=\"password\"></label>")
            .append("<button type=\"submit\">Sign in</button></form></body></html>").toString();
   }

   private static Map<String, String> form(String encoded) {
      Map<String, String> result = new LinkedHashMap<>();
      if (encoded != null && !encoded.isEmpty()) {
         for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
               result.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
         }
      }
      return result;
   }

   private static String decode(String text) {
      return URLDecoder.decode(text, StandardCharsets.UTF_8);
   }

   private static String encode(String text) {
      return URLEncoder.encode(text, StandardCharsets.UTF_8);
   }

   private static String html(String text) {
      return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }

   private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
      exchange.getResponseHeaders().set("Cache-Control", "no-store");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
   }
}
