/*
 * Loads and checks the app's PKCS12 key store once per settings instance. get() compares the
 * cached instance's Config by identity. Config.get() makes a new Config when the settings property
 * changes, so a changed property starts a fresh load.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;

/**
 * The app's key store (PKCS12, named by the settings), which must hold a private key entry.
 * Loading starts with the first get(), and again when the settings were read again.
 */
public final class StartupKeyStore {

   private static volatile StartupKeyStore _current;

   private final Config _config;
   private final OperationWaiter<KeyStore> _loading;

   private StartupKeyStore(Config config) {
      _config = config;
      _loading = new OperationWaiter<>(() -> load(config));
   }

   public static StartupKeyStore get() {
      Config config = Config.get();
      StartupKeyStore keyStore = _current;
      if (keyStore == null || keyStore._config != config) {
         keyStore = new StartupKeyStore(config);
         _current = keyStore;
      }
      return keyStore;
   }

   public OperationWaiter<?> ensureLoaded() {
      return _loading;
   }

   private static KeyStore load(Config config) throws Exception {
      // Config has already resolved this path against the settings file's folder.
      if (config.getKeyStore() == null) {
         throw new KeyStoreException("No key store in the settings.");
      }
      char[] password = config.getKeyStorePassword().toCharArray();
      // This overload detects the store type from the file itself; a wrong password or an
      // unreadable file throws here.
      KeyStore store = KeyStore.getInstance(new File(config.getKeyStore()), password);
      // Any one private key entry suffices; a store that holds only trusted certificates fails
      // below.
      for (String alias : Collections.list(store.aliases())) {
         if (store.isKeyEntry(alias)) {
            return store;
         }
      }
      throw new KeyStoreException("No private key in " + config.getKeyStore());
   }
}
