// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The service provider (this application): its entity id, key, and services.
 */
public class SPConfiguration {

   private final String _alias;
   private final String _entityId;
   private final boolean _signRequests;
   private final PrivateKey _signingPrivateKey;
   private final X509Certificate _signingCertificate;
   private final String _signingAlgorithm;
   private final List<String> _nameIdFormats;
   private final List<AssertionConsumerService> _assertionConsumerServices;
   private final List<SingleLogoutService> _singleLogoutServices;

   /**
    * @param signRequests whether the requests of this provider are signed when their settings
    *        ask for it
    */
   public SPConfiguration(String alias, String entityId, boolean signRequests,
         PrivateKey signingPrivateKey, X509Certificate signingCertificate, String signingAlgorithm,
         List<String> nameIdFormats, List<AssertionConsumerService> assertionConsumerServices,
         List<SingleLogoutService> singleLogoutServices) {
      _alias = alias;
      _entityId = entityId;
      _signRequests = signRequests;
      _signingPrivateKey = signingPrivateKey;
      _signingCertificate = signingCertificate;
      _signingAlgorithm = signingAlgorithm;
      _nameIdFormats = nameIdFormats;
      _assertionConsumerServices = assertionConsumerServices;
      _singleLogoutServices = singleLogoutServices;
   }

   public String getAlias() {
      return _alias;
   }

   public String getEntityID() {
      return _entityId;
   }

   public boolean isSignRequests() {
      return _signRequests;
   }

   public PrivateKey getSigningPrivateKey() {
      return _signingPrivateKey;
   }

   public String getSigningAlgorithm() {
      return _signingAlgorithm;
   }

   public List<AssertionConsumerService> getAssertionConsumerServices() {
      return _assertionConsumerServices;
   }

   public List<SingleLogoutService> getSingleLogoutServices() {
      return _singleLogoutServices;
   }
}
