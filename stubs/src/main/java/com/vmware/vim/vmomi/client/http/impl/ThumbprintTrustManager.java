// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trusts a server whose certificate the verifier accepts by thumbprint; any other server must
 * chain to the key store (the JDK's default trust when the store is null), host name included.
 */
public class ThumbprintTrustManager extends X509ExtendedTrustManager {

   /**
    * Accepts the host of a server whose certificate is trusted by thumbprint; checks the others'
    * subject alternative names.
    */
   public static class HostnameVerifier implements javax.net.ssl.HostnameVerifier {

      private final ThumbprintTrustManager _trustManager;

      public HostnameVerifier(ThumbprintTrustManager trustManager) {
         _trustManager = trustManager;
      }

      @Override
      public boolean verify(String host, SSLSession session) {
         try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            if (_trustManager.isPinned(cert)) {
               return true;
            }
            // The others must name the host among their DNS names (2) or IP addresses (7).
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            return names != null && names.stream().anyMatch(n ->
                  (Integer.valueOf(2).equals(n.get(0)) || Integer.valueOf(7).equals(n.get(0)))
                  && host.equalsIgnoreCase(String.valueOf(n.get(1))));
         } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
         }
      }
   }

   private final ThumbprintVerifier _verifier;
   private final X509ExtendedTrustManager _chainTrust;

   public ThumbprintTrustManager(KeyStore keyStore, ThumbprintVerifier verifier)
         throws GeneralSecurityException {
      _verifier = verifier;
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
      X509ExtendedTrustManager chainTrust = null;
      for (TrustManager tm : tmf.getTrustManagers()) {
         if (tm instanceof X509ExtendedTrustManager) {
            chainTrust = (X509ExtendedTrustManager) tm;
         }
      }
      _chainTrust = chainTrust;
   }

   /**
    * The SHA-256 digest of the certificate as colon-separated upper-case hex.
    */
   public static String getThumbprint(X509Certificate cert) throws CertificateException {
      byte[] digest;
      try {
         digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
      } catch (GeneralSecurityException e) {
         throw new CertificateException(e);
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
      }
      return sb.toString();
   }

   boolean isPinned(X509Certificate cert) {
      try {
         return _verifier != null && _verifier.verify(getThumbprint(cert));
      } catch (CertificateException e) {
         return false;
      }
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
         throws CertificateException {
      if (!isPinned(chain[0])) {
         _chainTrust.checkServerTrusted(chain, authType, socket);
      }
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
         throws CertificateException {
      if (!isPinned(chain[0])) {
         _chainTrust.checkServerTrusted(chain, authType, engine);
      }
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!isPinned(chain[0])) {
         _chainTrust.checkServerTrusted(chain, authType);
      }
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
         throws CertificateException {
      throw new CertificateException("Client certificates are not trusted.");
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
         throws CertificateException {
      throw new CertificateException("Client certificates are not trusted.");
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("Client certificates are not trusted.");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return _chainTrust.getAcceptedIssuers();
   }
}
