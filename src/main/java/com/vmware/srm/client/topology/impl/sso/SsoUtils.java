/*
 * Validates a SAML token against the SSO of a site. It queries the site's lookup service for SSO
 * registrations and gathers the certificates of every endpoint whose type is the STS type. It
 * hands them, with the token XML, to the SSO token factory. The returned promise fails when the
 * query, a certificate or the token fails.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.websso.LsppQuery;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SAML tokens of the SSO of a site, known by its lookup service.
 */
public final class SsoUtils {

   private static final String STS_TYPE = "com.vmware.cis.cs.identity.sso";
   /**
    * Ten minutes, 600000 ms, of clock skew are allowed when checking the token's validity times.
    */
   private static final long CLOCK_TOLERANCE_MS = 10 * 60 * 1000;

   /**
    * Reads the token; it must be signed with a certificate that the lookup service registers for
    * the site's STS, and valid now.
    */
   public static Promise<SamlToken> createSamlToken(String xml, URI lsppUrl, String lsppThumbprint) {
      LsppQuery query = new LsppQuery(lsppUrl, lsppThumbprint);
      Promise<Set<LsppService>> ssoRegs = query.query(Types.LsppType.Sso);
      // Disposes the query once its result settles, apart from the parsing chained below.
      ssoRegs.materialize().onSuccess(unused -> query.dispose());
      return ssoRegs.thenApply(regs -> {
         List<X509Certificate> certs = new ArrayList<>();
         try {
            for (LsppService reg : regs) {
               for (LsppServiceEndpoint ep : reg.getEndpoints()) {
                  // Only the endpoint type is checked, not the protocol, so certificates of every
                  // STS-typed endpoint of every SSO registration are accepted as signers.
                  if (STS_TYPE.equals(ep.type)) {
                     for (String cert : ep.getCertificates()) {
                        certs.add((X509Certificate) CertificateUtils.getCertificate(cert));
                     }
                  }
               }
            }
            return DefaultTokenFactory.createToken(xml, certs.toArray(new X509Certificate[0]),
                  CLOCK_TOLERANCE_MS);
         } catch (CertificateException | InvalidTokenException e) {
            // Checked exceptions are wrapped so that they reject the returned promise.
            throw Exceptions.getRuntimeException(e);
         }
      });
   }

   private SsoUtils() {
   }
}
