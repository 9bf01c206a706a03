/*
 * Builds STS clients from an SSO registration. It picks the registration's WS-Trust STS endpoint,
 * makes a trust store of the certificates registered for that endpoint, and passes both, with the
 * connection timeouts, to the SSO client factory. It also owns the single TokenManager that
 * DrSecurityTokenService.dispose() and token providers share.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.vmomi.ConnectionParams;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Makes clients of the STS of an SSO registration, trusting the certificates registered for it.
 */
public final class SsoFacade {

   private static final String STS_PROTOCOL = "wsTrust";
   private static final String STS_TYPE = "com.vmware.cis.cs.identity.sso";
   /**
    * One manager for the process, so a token held for an STS is seen by every caller.
    */
   private static final TokenManager TOKEN_MANAGER = new TokenManager();

   /**
    * A client that validates tokens.
    */
   public static DrSecurityTokenService createSts(LsppService ssoReg)
         throws GeneralSecurityException, IOException {
      return createSts(ssoReg, null, null);
   }

   /**
    * A client that also acquires tokens for the solution user of the certificate and key.
    */
   public static DrSecurityTokenService createSts(LsppService ssoReg, X509Certificate cert,
         PrivateKey key) throws GeneralSecurityException, IOException {
      // The first endpoint with both the WS-Trust protocol and the STS type wins; a registration
      // without one throws IllegalArgumentException.
      LsppServiceEndpoint ep = ssoReg.getEndpoints().stream()
            .filter(e -> STS_PROTOCOL.equals(e.protocol) && STS_TYPE.equals(e.type))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No STS endpoint in " + ssoReg));
      // An endpoint with no certificates gives an empty trust store; a certificate that is not
      // Base64 or X.509 throws CertificateException.
      SslTrust.TrustData trust = SslTrust.get(CertificateUtils.createTrustStore(ep.getCertificates()));
      return new DrSecurityTokenService(DefaultSecurityTokenServiceFactory.getSecurityTokenService(
            ep.url, trust.second(), trust.first(), cert, key, ConnectionParams.getConnectTimeout(),
            ConnectionParams.getSocketTimeout()), ep.url.toString());
   }

   public static TokenManager getTokenManager() {
      return TOKEN_MANAGER;
   }

   private SsoFacade() {
   }
}
