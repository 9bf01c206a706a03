package com.vmware.srm.client.infrastructure.utils;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

import java.util.Locale;

/**
 * This class is a container of methods to localize different keys.
 * It needs a bundle (typically a plugin ID), a classLoader associated with the
 * plugin (typically, the same as the HelperClass) and a key. Optionally a locale
 * can be specified.
 */
public class L10N {
   /**
    * Every lookup uses this bundle name and this class's loader, so the bundle must be visible to
    * the loader that loaded L10N.
    */
   private static final String BUNDLE = "infrastructure-service";
   private static final ClassLoader LOADER = L10N.class.getClassLoader();

   /**
    * Localizes plug-in-specific messages given a key
    * The bundle and classLoader of the plugin are implicit
    *
    * @param key
    * The key in the plugin's resource bundle to localize.
    *
    * @return The localized message corresponding to the supplied key
    */
   public static String localize(String key, Object... params) {
      // The params are handed to the helper unchanged.
      return L10NHelper.localize(BUNDLE, LOADER, key, params);
   }

   /**
    * Localizes plug-in-specific messages given a key
    * The bundle and classLoader of the plugin are implicit
    *
    * @param locale
    *           The locale of the language in which the localized message must be
    *           rendered.
    * @param key
    *           The key in the plugin's resource bundle to localize.
    *
    * @return The localized message corresponding to the supplied key
    */
   public static String localize(Locale locale, String key, Object... params) {
      // This is the same lookup, rendered for the given locale.
      return L10NHelper.localize(BUNDLE, LOADER, locale, key, params);
   }

}
