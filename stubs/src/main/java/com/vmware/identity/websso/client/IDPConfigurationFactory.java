// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Makes identity provider configurations.
 */
public final class IDPConfigurationFactory {

   public static IDPConfiguration createIDPConfigurationWithoutSiteAffinity(String alias,
         String entityId, X509Certificate signingCertificate, List<String> nameIdFormats,
         List<SingleSignOnService> singleSignOnServices,
         List<SingleLogoutService> singleLogoutServices) {
      return new IDPConfiguration(alias, entityId, signingCertificate, nameIdFormats,
            singleSignOnServices, singleLogoutServices);
   }

   private IDPConfigurationFactory() {
   }
}
