package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.utilities.Pair;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What a TLS connection to a server trusts: certificates by thumbprint (first) and a trust store
 * that other certificates must chain to (second; null for the JDK's).
 */
public final class SslTrust {

   public static final class TrustData extends Pair<ThumbprintVerifier, KeyStore> {
      TrustData(ThumbprintVerifier verifier, KeyStore store) {
         super(verifier, store);
      }
   }

   /**
    * Trusts the certificates of the store, by thumbprint or by chain.
    */
   public static TrustData get(KeyStore store) {
      Set<String> thumbprints = new HashSet<>();
      try {
         for (String alias : Collections.list(store.aliases())) {
            if (store.getCertificate(alias) instanceof X509Certificate) {
               thumbprints.add(normalize(ThumbprintTrustManager.getThumbprint(
                     (X509Certificate) store.getCertificate(alias))));
            }
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Unreadable trust store", e);
      }
      return new TrustData(tp -> thumbprints.contains(normalize(tp)), store);
   }

   /**
    * Trusts the certificate of this thumbprint, and what the JDK trusts.
    */
   public static TrustData get(String thumbprint) {
      String expected = normalize(thumbprint);
      return new TrustData(tp -> normalize(tp).equals(expected), null);
   }

   /**
    * The JDK's trust store: javax.net.ssl.trustStore, or the cacerts of the Java home.
    */
   public static KeyStore getTrustStore() throws GeneralSecurityException, IOException {
      String file = System.getProperty("javax.net.ssl.trustStore",
            System.getProperty("java.home") + "/lib/security/cacerts");
      String password = System.getProperty("javax.net.ssl.trustStorePassword");
      return KeyStore.getInstance(new File(file), password == null ? null : password.toCharArray());
   }

   private static String normalize(String thumbprint) {
      return thumbprint == null ? "" : thumbprint.replace(":", "").trim().toUpperCase();
   }

   private SslTrust() {
   }
}
