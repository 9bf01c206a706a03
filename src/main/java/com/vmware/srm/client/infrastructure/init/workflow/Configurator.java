/*
 * Keeps two retrying asynchronous producers, one for the web SSO context and one for the OAuth2
 * context, and all callers share them. start triggers both early, but OAuth2 only when
 * getVidmEnabled is true, and it only logs failures. getSsoContext first checks that config,
 * security policy, startup key store and web SSO cert pair loaded without error, turning the first
 * error it finds into a DrInitException with the matching Status. Only then does it ask for the
 * SSO context. The strategy getters build authentication strategies from these promises.
 */
package com.vmware.srm.client.infrastructure.init.workflow;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.srm.client.infrastructure.authentication.AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.authentication.oauth2.OAuth2AuthenticationStrategy;
import com.vmware.srm.client.infrastructure.authentication.websso.WebSsoAuthenticationStrategy;
import com.vmware.srm.client.infrastructure.oauth2.OAuth2Context;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.infrastructure.websso.WebSsoCertUtils;
import com.vmware.srm.client.topology.impl.common.AsyncOpRetryWrapper;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.init.SecurityPolicyConfig;
import com.vmware.srm.client.topology.impl.sso.StartupKeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializer workflow for app modules.
 * Takes care of config loading and sets up authentication strategies.
 */
public class Configurator {

   private static final Logger LOGGER = LoggerFactory.getLogger(Configurator.class);

   private final AsyncOpRetryWrapper<SsoContext> _webSsoAsyncRetry;
   private final AsyncOpRetryWrapper<OAuth2Context> _oauth2AsyncRetry;

   public Configurator() {
      // start and the getters all call get() on these same two wrappers, which were built from the
      // context factories.
      _webSsoAsyncRetry = new AsyncOpRetryWrapper<SsoContext>(SsoContext::create);
      _oauth2AsyncRetry = new AsyncOpRetryWrapper<OAuth2Context>(OAuth2Context::create);
   }

   /**
    * Never propagates a failure. A synchronous throw from get() is logged at error level, and a
    * failed promise is logged at warn level through onError.
    */
   public void start() {
      try {
         //pick websso for default
         _webSsoAsyncRetry.get().onError(exc ->
               LOGGER.warn("Failed to create websso context:", exc));
      } catch (Exception e) {
         LOGGER.error("Failed to start creating websso context ", e);
      }

      if (Config.get().getVidmEnabled()) {
         try {
            _oauth2AsyncRetry.get().onError(exc ->
                  LOGGER.warn("Failed to create oauth2 context:", exc));
         } catch (Exception e) {
            LOGGER.error("Failed to start creating oauth2 context ", e);
         }
      }
   }

   public Promise<SsoContext> getSsoContext() {
      // The checks run in the first stage. The SSO context is requested in the thenCompose
      // function, which runs only after that stage returns.
      return Promises.from(() -> {
         // Checks run in this order and the first failing one decides the status. For example, a
         // bad key store with a good config gives KEY_STORE_ERROR (code 4).
         checkForExc(Config.get().ensureLoaded(), Status.CONFIG_ERROR);
         checkForExc(SecurityPolicyConfig.get().ensureLoaded(), Status.CONFIG_ERROR);
         checkForExc(StartupKeyStore.get().ensureLoaded(), Status.KEY_STORE_ERROR);
         checkForExc(WebSsoCertUtils.get().ensureLoaded(), Status.WEB_SSO_CERT_PAIR_ERROR);
         return null;
      }).thenCompose(unused -> _webSsoAsyncRetry.get());
   }

   public Promise<AuthenticationStrategy> getWebSsoStrategy() throws DrInitException {

      return getSsoContext()
            .thenApply(WebSsoAuthenticationStrategy::new);
   }

   public Promise<AuthenticationStrategy> getOAuth2Strategy() throws DrInitException {
      // With the flag off, callers get a promise resolved to null, not an error, and must handle a
      // null strategy.
      if (!Config.get().getVidmEnabled()) {
         return Promises.resolve(null);
      }

      // Unlike getSsoContext, this calls the OAuth2 wrapper's get() right away, before the SSO
      // checks finish. A null OAuth2 context yields a null strategy.
      return getSsoContext()
            .thenCombine(_oauth2AsyncRetry.get(),
                      (sso, oauth2) -> oauth2 == null ? null : new OAuth2AuthenticationStrategy(oauth2, sso));
   }

   /**
    * A null error means that loader succeeded. Otherwise status.create wraps the error, and the
    * result, or whatever create throws itself, propagates.
    */
   private void checkForExc(OperationWaiter<?> ow, Status status) {
      Exception exc = ow.getError();
      if (exc == null) {
         return;
      }

      throw status.create(exc);
   }
}
