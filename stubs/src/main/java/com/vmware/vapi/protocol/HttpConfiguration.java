// Stand-in for the SDK class of the same name.
package com.vmware.vapi.protocol;

import java.security.KeyStore;

/**
 * Settings of a vAPI HTTP connection: trust and timeouts (milliseconds). The library type and
 * the I/O thread count are taken and not used.
 */
public final class HttpConfiguration {

   public enum LibType {
      APACHE_HTTP_ASYNC_CLIENT
   }

   /**
    * The certificates the server's must chain to.
    */
   public static final class SslConfiguration {

      public static final class Builder {
         private KeyStore _trustStore;

         public Builder setTrustStore(KeyStore trustStore) {
            _trustStore = trustStore;
            return this;
         }

         public SslConfiguration getConfig() {
            return new SslConfiguration(_trustStore);
         }
      }

      private final KeyStore _trustStore;

      private SslConfiguration(KeyStore trustStore) {
         _trustStore = trustStore;
      }

      public KeyStore getTrustStore() {
         return _trustStore;
      }
   }

   public static final class Builder {
      private final HttpConfiguration _config = new HttpConfiguration();

      public Builder setSslConfiguration(SslConfiguration ssl) {
         _config._ssl = ssl;
         return this;
      }

      public Builder setConnectTimeout(int millis) {
         _config._connectTimeout = millis;
         return this;
      }

      public Builder setSoTimeout(int millis) {
         _config._soTimeout = millis;
         return this;
      }

      public Builder setLibraryType(LibType type) {
         return this;
      }

      public Builder setIoThreadCount(int count) {
         return this;
      }

      public HttpConfiguration getConfig() {
         return _config;
      }
   }

   private SslConfiguration _ssl;
   private int _connectTimeout = 10000;
   private int _soTimeout = 60000;

   private HttpConfiguration() {
   }

   public SslConfiguration getSslConfiguration() {
      return _ssl;
   }

   public int getConnectTimeout() {
      return _connectTimeout;
   }

   public int getSoTimeout() {
      return _soTimeout;
   }
}
