/*
 * Determines the CEIP consent flag by asking the lookup service for the consent service and, if
 * that is not registered, for the license service. getCeipEnabled() issues both lookups through
 * one LsppQuery and picks a route from the consent result. Either route ends in
 * getCeipEnabled(URI, KeyStore), which reads the consent data over a PhServiceImpl and reduces it
 * with computeEnabled. Each route builds a trust store from the chosen endpoint's certificates.
 * The query and the service objects are disposed only after their result has settled.
 */
package com.vmware.srm.client.infrastructure.phonehome;

import com.vmware.srm.client.infrastructure.websso.LsppQuery;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.vmomi.ph.PhServiceImpl;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.phonehome.data.ConsentConfiguration;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhUtils {
   private static final Logger LOGGER = LoggerFactory.getLogger(PhUtils.class);
   /**
    * The consent id that computeEnabled looks for; configurations with any other id are ignored.
    */
   private static final int vSPHERE_CONSENT_ID = 2;
   /**
    * Endpoint type used to find consent service registrations; LICENSE_EP below differs only in
    * its type string.
    */
   private static final ServiceRegistration.EndpointType PH_EP
         = new ServiceRegistration.EndpointType("", "com.vmware.ph.globalconfig.consentservice");
   private static final ServiceRegistration.EndpointType LICENSE_EP
         = new ServiceRegistration.EndpointType("", "com.vmware.cis.cs.license.sdk");
   /**
    * Only a license endpoint whose URL path equals this exactly is used; LEGACY_PH_PATH then
    * replaces it to reach consent data on the same host and port.
    */
   private static final String LICENSE_PATH = "/ls/sdk";
   private static final String LEGACY_PH_PATH = "/ls/ph/sdk";

   /**
    * Callers in this class pass null for the site id, so the lookup is narrowed by endpoint type
    * only.
    */
   private static ServiceRegistration.Filter createFilter(String siteUid, ServiceRegistration.EndpointType endpointType) {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setSiteId(siteUid);
      filter.setEndpointType(endpointType);
      return filter;
   }

   public static Promise<Boolean> getCeipEnabled() {
      LsppQuery lq = new LsppQuery(Config.get().getLsppUrl(), Config.get().getLsppThumbprint());
      // Both lookups are requested before either result is inspected; the license result is read
      // only when no consent registration comes back.
      Promise<Set<LsppService>> phSet = lq.query(createFilter(null, PH_EP));
      Promise<Set<LsppService>> licenseSet = lq.query(createFilter(null, LICENSE_EP));
      Promise<Boolean> result = phSet.thenCompose(phRegs -> phRegs.isEmpty()
            ? licenseSet.thenCompose(PhUtils::getEnabledFromLicense)
            : getEnabledFromPh(phRegs)
            );
      // materialize() lets disposal run whether the result succeeded or failed, and only after
      // both lookups sharing this query are done with it.
      result.materialize().onSuccess(unused -> lq.dispose());
      return result;
   }

   private static Promise<Boolean> getCeipEnabled(URI phUrl, KeyStore keyStore) {
      PhServiceImpl service = new PhServiceImpl(phUrl, keyStore);
      Promise<Boolean> result = service.getContent()
            .thenApply(PhUtils::computeEnabled);
      // The service is disposed once the content call settles, on success or failure.
      result.materialize().onSuccess(unused -> service.dispose());
      return result;
   }

   /**
    * Reduces consent data to a flag: null data or an empty array gives false, otherwise the first
    * configuration with the matching id decides. For example, ids [1 accepted, 2 not accepted]
    * give false, and ids [1, 3] give false because none matches.
    */
   private static boolean computeEnabled(ConsentConfigurationData consentData) {
      LOGGER.trace("Retrieved following data:\n{}", consentData);

      if (consentData == null) {
         return false;
      }

      ConsentConfiguration[] configs = consentData.getConsentConfigurations();

      if (ArrayUtils.isEmpty(configs)) {
         return false;
      }

      Optional<ConsentConfiguration> result = Arrays.stream(configs)
            .filter(config -> vSPHERE_CONSENT_ID == config.consentId)
            .findFirst();
      return result.isPresent() && result.get().consentAccepted;
   }

   /**
    * Fallback route: only the first registration in the set's iteration order is examined, and its
    * endpoints are scanned for the license path.
    */
   private static Promise<Boolean> getEnabledFromLicense(Set<LsppService> licenseRegs) {
      LOGGER.trace("Getting 'ceipEnabled' from License:\n{}.", licenseRegs);
      if (licenseRegs.isEmpty()) {
         return Promises.resolve(false);
      }

      LsppService lr = licenseRegs.iterator().next();
      for (LsppServiceEndpoint ep : lr.getEndpoints()) {
         if (LICENSE_PATH.equals(ep.url.getPath())) {
            LOGGER.trace("Using endpoint:\n'{}'", ep);
            KeyStore store = createKeyStore(ep);
            URI lcUrl = ep.url;
            URI phUrl;
            try {
               phUrl = new URI(lcUrl.getScheme(),
                     null,
                     lcUrl.getHost(),
                     lcUrl.getPort(),
                     LEGACY_PH_PATH,
                     null, null);
            } catch (URISyntaxException e) {
               throw Exceptions.getRuntimeException(e);
            }
            return getCeipEnabled(phUrl, store);
         }
      }

      // No endpoint of the first registration matched the license path; other registrations are
      // not tried.
      LOGGER.warn("No compatible endpoint found: {}", lr.getEndpoints());
      return Promises.resolve(false);
   }

   /**
    * Primary route: the first registration and its first endpoint are used as is, with no path
    * check.
    */
   private static Promise<Boolean> getEnabledFromPh(Set<LsppService> phRegs) {
      LOGGER.trace("Getting 'ceipEnabled' from PH ConsentService:\n{}.", phRegs);

      // Repeats the caller's empty check so the method still answers false if it is called
      // directly with an empty set.
      if (phRegs.isEmpty()) {
         return Promises.resolve(false);
      }

      LsppService pr = phRegs.iterator().next();

      if (pr.getEndpoints().isEmpty()) {
         LOGGER.warn("No compatible endpoint found for '{}'", pr);
         return Promises.resolve(false);
      }

      LsppServiceEndpoint ep = pr.getEndpoints().iterator().next();
      return getCeipEnabled(ep.url, createKeyStore(ep));
   }

   /**
    * Checked certificate or I/O failures are rethrown unchecked, so the calling routes declare no
    * exceptions.
    */
   private static KeyStore createKeyStore(LsppServiceEndpoint ep) {
      try {
         return CertificateUtils.createTrustStore(ep.getCertificates());
      } catch (GeneralSecurityException | IOException e) {
         throw Exceptions.getRuntimeException(e);
      }
   }
}
