/*
 * Resolves a message key to text using a Lookup built by CatalogLoader. The requested locale, or
 * the default locale when none is given, is widened through ResourceBundle's candidate chain until
 * a per-locale map is found. The default locale's map is tried next, and the key itself is
 * returned when neither map has it.
 */
package com.vmware.srm.client.infrastructure.localization.catalogManager;

import com.vmware.dr.ui.tools.utilities.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.Validate;

/**
 * Catalog lookup.
 */
public class CatalogLookup {
   /**
    * The default-format control is used only for its candidate-locale fallback chain.
    */
   private static ResourceBundle.Control LOCALE_CONTROL =
      ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);

   private static List<Locale> getLocales(Locale locale) {
      return LOCALE_CONTROL.getCandidateLocales("dummy.properties", locale);
   }

   /**
    * The first candidate with a map wins. For en_US the candidates are en_US, en and the root
    * locale, so a LookupImpl returns its en map. For pt_BR no candidate is present, so the
    * immutable empty map is returned and every lookup falls through to the default map.
    */
   private static Map<String, String> getResourceMap(Locale locale, CatalogLoader.Lookup lookup) {
      for (Locale candidate : getLocales(locale)) {
         Map<String, String> resourceMap = lookup.get(candidate);
         if (resourceMap != null) {
            return resourceMap;
         }
      }

      return Collections.emptyMap();
   }

   private final CatalogLoader.Lookup _lookup;
   private final Locale _defaultLocale;
   private final Map<String, String> _defaultResourceMap;

   public CatalogLookup(CatalogLoader.Lookup lookup, Locale defaultLocale) {
      _lookup = lookup;
      _defaultLocale = defaultLocale;
      // Resolved once here, so later calls can compare against it by reference.
      _defaultResourceMap = getResourceMap(defaultLocale, lookup);
   }

   /**
    * Look up message with specified key and locale.
    *
    * @param locale Optional locale. If null default locale is used instead.
    * @param key Message key.
    * @return Localized message or key string if no message can be found.
    */
   public String getLocalizedMessage(Locale locale, String key) {
      Validate.notNull(key, "key");

      if (locale == null) {
         locale = _defaultLocale;
      }

      Map<String, String> resourceMap = getResourceMap(locale, _lookup);
      String value = resourceMap.get(key);
      if (value == null) {
         // Reference comparison skips a second identical search when the requested locale resolved
         // to the same map as the default.
         if (resourceMap != _defaultResourceMap) {
            value = _defaultResourceMap.get(key);
         }
      }

      if (value == null) {
         return key;
      } else {
         // Only found values pass through trimQuotes; a missing key is returned unchanged.
         return StringUtils.trimQuotes(value);
      }
   }
}
