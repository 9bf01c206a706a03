/*
 * Supplies SAML tokens for a paired site after a remote log-in. getToken hands back the held token
 * while its expiration time is still in the future, and otherwise calls refresh. refresh posts the
 * current refresh token as a form body over TLS 1.2, trusting the peer by thumbprint, reads the
 * JSON answer with Jackson, keeps the renewed refresh token and builds a SamlToken checked against
 * the paired lookup service. Both the token and the refresh token are volatile fields that a
 * successful refresh replaces. createLoginStub attaches whatever token getToken yields to a stub.
 */
package com.vmware.srm.client.topology.impl.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.sso.external.RefreshTokenResponse;
import com.vmware.srm.client.topology.impl.vmomi.ConnectionParams;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Hands out the token of a paired site that a remote log-in gave; once it has expired, a new one
 * that the paired site's UI gives for the refresh token (which it renews too).
 */
final class RemoteLoginTokenProvider implements TokenProvider {

   /**
    * One mapper serves every refresh; Jackson's ObjectMapper can be shared for reads once it is
    * configured.
    */
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final RefreshData _refreshData;
   private final URI _lsppUrl;
   private final String _lsppThumbprint;
   /**
    * Volatile because asynchronous refresh callbacks replace it while other threads read it.
    */
   private volatile SamlToken _token;
   /**
    * Starts as the refresh data's token and is swapped for the renewed one after each answer that
    * parses.
    */
   private volatile String _refreshToken;

   /**
    * @param lsppUrl the lookup service of the paired site, whose SSO signs the tokens
    */
   RemoteLoginTokenProvider(SamlToken token, RefreshData refreshData, URI lsppUrl, String lsppThumbprint) {
      _token = token;
      _refreshData = refreshData;
      _refreshToken = refreshData.getRefreshToken();
      _lsppUrl = lsppUrl;
      _lsppThumbprint = lsppThumbprint;
   }

   @Override
   public Promise<SamlToken> getToken() {
      // The field is read once so the expiry check and the resolved value refer to the same token.
      SamlToken token = _token;
      // A token whose expiration time is now or earlier counts as expired and triggers a refresh.
      return token.getExpirationTime().after(new Date()) ? Promises.resolve(token) : refresh();
   }

   @Override
   public <T> Promise<T> createLoginStub(T stub) {
      return getToken().thenApply(token -> Client.withToken(stub, token.toXml()));
   }

   /**
    * Posts the refresh token to the paired site's UI, which answers a RefreshTokenResponse.
    */
   private Promise<SamlToken> refresh() {
      PromiseImpl<byte[]> answer = new PromiseImpl<>();
      try {
         // The trust manager checks the UI's certificate against the trust store and verifier in
         // the refresh data, not against the default trust store.
         SSLContext ssl = SSLContext.getInstance("TLSv1.2");
         ssl.init(null, new TrustManager[] {
               new ThumbprintTrustManager(_refreshData.getTrustStore(), _refreshData.getVerifier())}, null);
         // The connect timeout is set on the client, and the socket timeout serves as the timeout
         // of the whole request.
         HttpClient.newBuilder().sslContext(ssl)
               .connectTimeout(Duration.ofMillis(ConnectionParams.getConnectTimeout())).build()
               .sendAsync(HttpRequest.newBuilder(_refreshData.getUrl())
                     .timeout(Duration.ofMillis(ConnectionParams.getSocketTimeout()))
                     .header("Content-Type", "application/x-www-form-urlencoded")
                     .POST(HttpRequest.BodyPublishers.ofString(
                           "refresh_token=" + URLEncoder.encode(_refreshToken, StandardCharsets.UTF_8)))
                     .build(), HttpResponse.BodyHandlers.ofByteArray())
               .whenComplete((response, exc) -> {
                  // Transport failures, such as timeouts or handshake errors, reject the answer as
                  // unchecked exceptions.
                  if (exc != null) {
                     answer.setError(Exceptions.getRuntimeException(exc));
                  } else if (response.statusCode() != 200) {
                     // Any status other than 200 rejects with AuthenticationTokenNotAvailable, and
                     // the body is not read.
                     answer.setError(new AuthenticationTokenNotAvailable(
                           "Refresh at " + _refreshData.getUrl() + " failed: HTTP " + response.statusCode()));
                  } else {
                     answer.setResult(response.body());
                  }
               });
      } catch (GeneralSecurityException e) {
         // Only the SSLContext set-up throws synchronously here; the request itself fails
         // asynchronously through whenComplete.
         return Promises.reject(e);
      }
      return answer
            .thenCompose(body -> {
               RefreshTokenResponse refreshed;
               try {
                  refreshed = MAPPER.readValue(body, RefreshTokenResponse.class);
               } catch (IOException e) {
                  // A body that does not map to RefreshTokenResponse rejects the refresh and
                  // leaves both the old token and the old refresh token in place.
                  return Promises.reject(e);
               }
               // The refresh token is stored before the SAML token is built, so a failure in
               // createSamlToken still keeps the renewed refresh token.
               _refreshToken = refreshed.getRefreshToken();
               // The new token is checked against the paired lookup service, and only a token that
               // passes becomes the held token.
               return SsoUtils.createSamlToken(refreshed.getSamlTokenAsXml(), _lsppUrl, _lsppThumbprint);
            })
            .onSuccess(token -> _token = token);
   }
}
