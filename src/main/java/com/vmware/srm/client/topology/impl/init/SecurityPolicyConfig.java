/*
 * Serves the referrer policy and content security policy headers from the current settings, with
 * fixed defaults. Each call goes through Config.get(), so a changed settings property takes effect
 * on the next call.
 */
package com.vmware.srm.client.topology.impl.init;

import com.vmware.dr.ui.tools.utilities.OperationWaiter;

/**
 * The security headers of the app's responses, from the settings (Config).
 */
public final class SecurityPolicyConfig {

   private static final SecurityPolicyConfig INSTANCE = new SecurityPolicyConfig();

   public static SecurityPolicyConfig get() {
      return INSTANCE;
   }

   public OperationWaiter<?> ensureLoaded() {
      return Config.get().ensureLoaded();
   }

   public String getReferrerPolicy() {
      return Config.get().value("referrerPolicy", "no-referrer");
   }

   public String getCsp() {
      return Config.get().value("csp", "default-src 'self'");
   }

   private SecurityPolicyConfig() {
   }
}
