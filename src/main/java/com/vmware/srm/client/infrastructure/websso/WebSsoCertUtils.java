package com.vmware.srm.client.infrastructure.websso;

import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The certificate pair of the WebSSO service provider, which is also the solution user's: the one
 * key entry of the PKCS12 key store that the settings name. Loading starts with the first get().
 */
public final class WebSsoCertUtils {

   private static final WebSsoCertUtils INSTANCE = new WebSsoCertUtils();

   private final OperationWaiter<Void> _loading = new OperationWaiter<>(this::load);
   private KeyStore.PrivateKeyEntry _certPair;

   public static WebSsoCertUtils get() {
      return INSTANCE;
   }

   public OperationWaiter<?> ensureLoaded() {
      return _loading;
   }

   /**
    * Waits for the loading; its failure is thrown.
    */
   KeyStore.PrivateKeyEntry getCertPair() {
      Exception exc = _loading.getError();
      if (exc != null) {
         throw Exceptions.getRuntimeException(exc);
      }
      return _certPair;
   }

   private Void load() throws GeneralSecurityException, IOException {
      Config config = Config.get();
      char[] password = config.getWebSsoKeyStorePassword().toCharArray();
      KeyStore store = KeyStore.getInstance(new File(config.getWebSsoKeyStore()), password);
      _certPair = (KeyStore.PrivateKeyEntry) store.getEntry(
            store.aliases().nextElement(), new KeyStore.PasswordProtection(password));
      return null;
   }

   private WebSsoCertUtils() {
   }
}
