package com.vmware.srm.client.topology.impl.sso;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collection;

/**
 * Certificates as the lookup service and SAML metadata give them: Base64 DER text.
 */
public final class CertificateUtils {

   /**
    * An in-memory trust store of the certificates.
    */
   public static KeyStore createTrustStore(Collection<String> certificates)
         throws GeneralSecurityException, IOException {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      store.load(null, null);
      int i = 0;
      for (String certificate : certificates) {
         store.setCertificateEntry("cert" + i++, getCertificate(certificate));
      }
      return store;
   }

   /**
    * @param base64Text Base64 DER, possibly with line breaks
    */
   public static Certificate getCertificate(String base64Text) throws CertificateException {
      byte[] der;
      try {
         der = Base64.getMimeDecoder().decode(base64Text.trim());
      } catch (IllegalArgumentException e) {
         throw new CertificateException("Not Base64: " + base64Text, e);
      }
      return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
   }

   private CertificateUtils() {
   }
}
