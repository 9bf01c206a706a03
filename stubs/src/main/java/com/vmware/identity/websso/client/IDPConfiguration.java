// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * An identity provider, as its metadata describes it.
 */
public class IDPConfiguration {

   private final String _alias;
   private final String _entityId;
   private final X509Certificate _signingCertificate;
   private final List<String> _nameIdFormats;
   private final List<SingleSignOnService> _singleSignOnServices;
   private final List<SingleLogoutService> _singleLogoutServices;

   IDPConfiguration(String alias, String entityId, X509Certificate signingCertificate,
         List<String> nameIdFormats, List<SingleSignOnService> singleSignOnServices,
         List<SingleLogoutService> singleLogoutServices) {
      _alias = alias;
      _entityId = entityId;
      _signingCertificate = signingCertificate;
      _nameIdFormats = nameIdFormats;
      _singleSignOnServices = singleSignOnServices;
      _singleLogoutServices = singleLogoutServices;
   }

   public String getAlias() {
      return _alias;
   }

   public String getEntityID() {
      return _entityId;
   }

   public X509Certificate getSigningCertificate() {
      return _signingCertificate;
   }

   public List<SingleSignOnService> getSingleSignOnServices() {
      return _singleSignOnServices;
   }

   public List<SingleLogoutService> getSingleLogoutServices() {
      return _singleLogoutServices;
   }
}
