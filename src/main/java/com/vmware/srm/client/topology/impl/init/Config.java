package com.vmware.srm.client.topology.impl.init;

import com.vmware.dr.ui.tools.utilities.OperationWaiter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the app: the properties file that the system property "dr.settings" names, or
 * else the resource dr-settings.properties that ships with the app. Relative file paths in it are
 * relative to its folder. A file that cannot be read leaves the defaults in place and is
 * reported by ensureLoaded(). Times are in milliseconds unless a getter says otherwise.
 */
public final class Config {

   public static final String SETTINGS_PROPERTY = "dr.settings";
   private static final String SETTINGS_RESOURCE = "/dr-settings.properties";
   private static final Logger LOGGER = LoggerFactory.getLogger(Config.class);

   private static volatile Config _current;

   private final String _name;
   private final Properties _props = new Properties();
   private Path _folder;
   private Exception _error;
   private final OperationWaiter<Void> _loaded;

   private Config(String name) {
      _name = name;
      try {
         load();
      } catch (Exception e) {
         LOGGER.error("Cannot read the settings {}", name == null ? SETTINGS_RESOURCE : name, e);
         _props.clear();
         _error = e;
      }
      _loaded = new OperationWaiter<>(() -> {
         if (_error != null) {
            throw _error;
         }
         return null;
      });
   }

   /**
    * The settings of the file that the system property names now; read again when it changes.
    */
   public static Config get() {
      String name = System.getProperty(SETTINGS_PROPERTY);
      Config config = _current;
      if (config == null || !Objects.equals(config._name, name)) {
         config = new Config(name);
         _current = config;
      }
      return config;
   }

   /**
    * Fails with the error of reading the settings.
    */
   public OperationWaiter<?> ensureLoaded() {
      return _loaded;
   }

   /**
    * https://host:port/ of the app at another host.
    */
   public static URI createAppUrl(String host, int port) throws URISyntaxException {
      return new URI("https", null, host, port, "/", null, null);
   }

   public static URI getAppBaseUrl(String scheme, String host, int port, String path)
         throws URISyntaxException {
      return new URI(scheme, null, host, port, path, null, null);
   }

   /** The base URL of this app, as its users reach it. */
   public URI getAppUrl() {
      return uri("appUrl");
   }

   public URI getLsppUrl() {
      return uri("lsppUrl");
   }

   /** The SHA-256 thumbprint of the lookup service's certificate. */
   public String getLsppThumbprint() {
      return value("lsppThumbprint", null);
   }

   /** The GUID of the SRM or HMS server that this app serves. */
   public String getServerGuid() {
      return value("serverGuid", null);
   }

   public String getHmsExtensionKey() {
      return value("hmsExtensionKey", "com.vmware.vcHms");
   }

   public long getConnectTimeout() {
      return Long.parseLong(value("connectTimeout", "10000"));
   }

   public long getSocketTimeout() {
      return Long.parseLong(value("socketTimeout", "60000"));
   }

   public long getResponseTimeout() {
      return Long.parseLong(value("responseTimeout", "120000"));
   }

   /** Seconds. */
   public int getSessionTimeout() {
      return Integer.parseInt(value("sessionTimeout", "1800"));
   }

   /** Bytes. */
   public int getMaxRequestSize() {
      return Integer.parseInt(value("maxRequestSize", "1048576"));
   }

   public boolean getVidmEnabled() {
      return Boolean.parseBoolean(value("vidmEnabled", "false"));
   }

   public String getOauth2ClientId() {
      return value("oauth2ClientId", null);
   }

   public String getOauth2ClientSecret() {
      return value("oauth2ClientSecret", null);
   }

   public boolean getExtRemoteLoginEnabled() {
      return Boolean.parseBoolean(value("extRemoteLoginEnabled", "false"));
   }

   /** Seconds. */
   public long getExtRemoteLoginRefreshInt() {
      return Long.parseLong(value("extRemoteLoginRefreshInt", "86400"));
   }

   /** The proxy of the calls to the OAuth2 provider, or null for none. */
   public URI getHttpProxy() {
      return uri("httpProxy");
   }

   public boolean getRoboEnabled() {
      return Boolean.parseBoolean(value("roboEnabled", "false"));
   }

   public boolean getLoggerManagerEnabled() {
      return Boolean.parseBoolean(value("loggerManagerEnabled", "false"));
   }

   public int getLoggerManagerPort() {
      return Integer.parseInt(value("loggerManagerPort", "0"));
   }

   /** The PKCS12 key store of the app's own key pair. */
   public String getKeyStore() {
      return path("keyStore");
   }

   public String getKeyStorePassword() {
      return value("keyStorePassword", "");
   }

   /** The PKCS12 key store of the WebSSO service provider's and solution user's key pair. */
   public String getWebSsoKeyStore() {
      return path("webSsoKeyStore");
   }

   public String getWebSsoKeyStorePassword() {
      return value("webSsoKeyStorePassword", "");
   }

   String value(String key, String defaultValue) {
      return StringUtils.defaultIfEmpty(_props.getProperty(key), defaultValue);
   }

   private URI uri(String key) {
      String value = value(key, null);
      return value == null ? null : URI.create(value);
   }

   private String path(String key) {
      String value = value(key, null);
      return value == null || _folder == null ? value : _folder.resolve(value).toString();
   }

   private void load() throws IOException, URISyntaxException {
      if (_name != null) {
         Path file = Path.of(_name).toAbsolutePath();
         _folder = file.getParent();
         try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            _props.load(in);
         }
         return;
      }
      URL resource = Config.class.getResource(SETTINGS_RESOURCE);
      if (resource == null) {
         throw new IOException("No " + SETTINGS_RESOURCE + " with the app.");
      }
      if ("file".equals(resource.getProtocol())) {
         _folder = Path.of(resource.toURI()).getParent();
      }
      try (InputStream in = resource.openStream()) {
         _props.load(in);
      }
   }
}
