/*
 * Gathers what WebSSO needs from the local site's SSO into one holder whose fields do not change
 * after construction. create() queries the lookup service for SSO registrations and takes the
 * first one. It then loads the service-provider certificate pair and builds our SP configuration.
 * It combines fetching the IDP metadata with giving the registration to a new solution-user token
 * manager, and the context is built once both finish. A failure, whether thrown or rejected, ends
 * as a rejection wrapped by Status.PSC_ERROR, and the lookup query is disposed either way.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.srm.client.infrastructure.init.workflow.Status;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * What WebSSO sign-in and the solution user need of the site's SSO: its registration, the
 * identity provider's and our service provider's configurations, and the solution user's token.
 */
public class SsoContext {

   /**
    * The paths of WebSsoLoginServlet (assertion consumer) and WebSsoLogoutServlet in web.xml.
    */
   static final String SSO_PATH = "/dr/authentication/websso/sso";
   static final String SLO_PATH = "/dr/authentication/websso/slo";
   /**
    * 10 * 60 * 1000 = 600000 ms, ten minutes, as returned by getClockTolerance.
    */
   private static final long CLOCK_TOLERANCE_MS = 10 * 60 * 1000;

   private final LsppService _ssoReg;
   private final SPConfiguration _spConfig;
   private final IDPConfiguration _idpConfig;
   private final MetadataSettings _metadataSettings = new MetadataSettings();
   private final SolutionUserTokenManager _suTokenManager;

   private SsoContext(LsppService ssoReg, SPConfiguration spConfig, IDPConfiguration idpConfig,
         SolutionUserTokenManager suTokenManager) {
      _ssoReg = ssoReg;
      _spConfig = spConfig;
      _idpConfig = idpConfig;
      _suTokenManager = suTokenManager;
      // The metadata settings list both configurations, using the same objects that the getters
      // return.
      _metadataSettings.addSPConfiguration(spConfig);
      _metadataSettings.addIDPConfiguration(idpConfig);
   }

   /**
    * Reads the SSO registration of the local site from the lookup service, then the identity
    * provider's metadata and the solution user's first token. A failure rejects with the
    * exception of Status.PSC_ERROR.
    */
   public static Promise<SsoContext> create() {
      Config config = Config.get();
      LsppQuery query = new LsppQuery(config.getLsppUrl(), config.getLsppThumbprint());
      // materialize turns success and failure alike into a result, so the query is disposed on
      // both paths before a failure is rethrown wrapped by Status.PSC_ERROR.
      return query.query(Types.LsppType.Sso)
            .thenCompose(SsoContext::create)
            .materialize()
            .thenApply(pr -> {
               query.dispose();
               if (!pr.isSuccessful()) {
                  throw Status.PSC_ERROR.create(pr.getError());
               }
               return pr.getResult();
            });
   }

   private static Promise<SsoContext> create(Set<LsppService> ssoRegs) {
      // The try turns a thrown exception, such as a missing registration or a failed certificate
      // load, into a rejected promise, so the public create() handles it like an asynchronous
      // failure.
      try {
         if (ssoRegs.isEmpty()) {
            throw new IllegalStateException("No SSO registration in the lookup service.");
         }
         // When there are several registrations, the first one the set iterates is taken.
         LsppService ssoReg = ssoRegs.iterator().next();
         // Blocks until WebSsoCertUtils has loaded the key store; a loading failure is thrown
         // here.
         KeyStore.PrivateKeyEntry certPair = WebSsoCertUtils.get().getCertPair();
         X509Certificate cert = (X509Certificate) certPair.getCertificate();
         SPConfiguration spConfig = new SPConfigFactory().create(
               Config.get().getAppUrl(), cert, certPair.getPrivateKey(), SSO_PATH, SLO_PATH);
         Promise<IDPConfiguration> idpConfig = new IDPConfigRetriever(ssoReg).retrieve();
         SolutionUserTokenManager suTokenManager =
               new SolutionUserTokenManager(cert, certPair.getPrivateKey());
         // The context is built only when both the IDP metadata and setSso succeed; on an error of
         // either, the token manager is disposed before the rejection passes on.
         return idpConfig
               .thenCombine(Promises.from(() -> {
                  suTokenManager.setSso(ssoReg);
                  return null;
               }), (idp, unused) -> new SsoContext(ssoReg, spConfig, idp, suTokenManager))
               .onError(unused -> suTokenManager.dispose());
      } catch (Exception e) {
         return Promises.reject(e);
      }
   }

   public SPConfiguration getSpConfig() {
      return _spConfig;
   }

   public IDPConfiguration getIDPConfig() {
      return _idpConfig;
   }

   public MetadataSettings getMetadataSettings() {
      return _metadataSettings;
   }

   /**
    * The certificates that SAML tokens of this SSO are signed with: the identity provider's.
    */
   public X509Certificate[] getSigningCerts() {
      return new X509Certificate[] {_idpConfig.getSigningCertificate()};
   }

   public long getClockTolerance() {
      return CLOCK_TOLERANCE_MS;
   }

   public LsppService getSsoRegistration() {
      return _ssoReg;
   }

   public TokenProvider getSolutionUserTokenProvider() {
      return _suTokenManager.getTokenProvider();
   }
}
