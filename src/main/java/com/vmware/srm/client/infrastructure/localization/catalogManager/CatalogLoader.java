package com.vmware.srm.client.infrastructure.localization.catalogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads message catalog resource bundles from specified directory.
 *
 * All *.vmsg resource bundles under the directory will be loaded into memory.
 * The processing is done in following steps:
 * <ul>
 *    <li>Map locale specific folder names to locales. If folder cannot be
 *        mapped then all underlying vmsg files are skipped.</li>
 *    <li>Load resource bundle for each vmsg file. If file cannot be loaded then
 *        it is skipped.</li>
 *    <li>Add loaded resource bundle entries to internal Lookup data structure.
 *        For each locale separate map is used.</li>
 *</ul>
 *
 * In case key is already added by another resource bundle it is overriden.
 */
public class CatalogLoader {
   /**
    * Represents loaded message bundles.
    * Top level map key is locale and value is locale specific map of keys
    * associated with messages.
    */
   static interface Lookup extends Map<Locale, Map<String, String>> {}


   /**
    * Pre-creates one map per supported locale, so load() always finds a map for any locale
    * folderNameToLocale returns. Adding a locale means adding it both here and in
    * folderNameToLocale.
    */
   static final class LookupImpl extends HashMap<Locale, Map<String, String>>
                                 implements Lookup {
      LookupImpl() {
         // HashMap rounds capacity 9 up to 16, whose 0.75 load-factor threshold of 12 holds the
         // nine entries without a resize.
         super(9);
         put(EN_LOCALE, new HashMap<String, String>());
         put(ES_LOCALE, new HashMap<String, String>());
         put(DE_LOCALE, new HashMap<String, String>());
         put(ZH_CN_LOCALE, new HashMap<String, String>());
         put(ZH_TW_LOCALE, new HashMap<String, String>());
         put(JA_LOCALE, new HashMap<String, String>());
         put(KO_LOCALE, new HashMap<String, String>());
         put(FR_LOCALE, new HashMap<String, String>());
         put(IT_LOCALE, new HashMap<String, String>());
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(CatalogLoader.class);

   static final Locale EN_LOCALE = LocaleUtils.toLocale("en");
   static final Locale ES_LOCALE = LocaleUtils.toLocale("es");
   static final Locale DE_LOCALE = LocaleUtils.toLocale("de");
   static final Locale ZH_CN_LOCALE = LocaleUtils.toLocale("zh_CN");
   static final Locale ZH_TW_LOCALE = LocaleUtils.toLocale("zh_TW");
   static final Locale JA_LOCALE = LocaleUtils.toLocale("ja");
   static final Locale KO_LOCALE = LocaleUtils.toLocale("ko");
   static final Locale FR_LOCALE = LocaleUtils.toLocale("fr");
   static final Locale IT_LOCALE = LocaleUtils.toLocale("it");

   /**
    * Empty lookup object usable when locales data is not yet loaded.
    */
   public static Lookup EMPTY = new LookupImpl();

   /**
    * Matches ".vmsg" in any letter case, e.g. "task.VMSG".
    */
   private static final IOFileFilter FILE_FILTER = new SuffixFileFilter(".vmsg", IOCase.INSENSITIVE);

   private static Lookup createLookup() {
      return new LookupImpl();
   }

   /**
    * Exact, case-sensitive match. For example, "EN" or "zh-CN" returns null and the caller skips
    * the file.
    */
   private static Locale folderNameToLocale(String folderName) {
      switch (folderName) {
         case "en": return EN_LOCALE;
         case "es": return ES_LOCALE;
         case "de": return DE_LOCALE;
         case "zh_CN": return ZH_CN_LOCALE;
         case "zh_TW": return ZH_TW_LOCALE;
         case "ja": return JA_LOCALE;
         case "ko": return KO_LOCALE;
         case "fr": return FR_LOCALE;
         case "it": return IT_LOCALE;
      }
      LOGGER.error("Cannot match folder name " + "'{}'" +
                   " to locale!", folderName);
      return null;
   }

   private static ResourceBundle loadResourceBundle(File file) throws IOException {
      // Both streams close on return or on a parse error.
      try (
         FileInputStream is = new FileInputStream(file);
         Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
      ) {
         return new PropertyResourceBundle(reader);
      }
   }

   private final File _rootDir;

   /**
    * @param rootFolderName Root directory with locale specific sub directories.
    */
   public CatalogLoader(String rootFolderName) {
      // Rejects a null or empty name with IllegalArgumentException. The directory itself is not
      // touched until load().
      Validate.notEmpty(rootFolderName);
      _rootDir = new File(rootFolderName);
   }

   /**
    * Loads all resource bundles into newly created Lookup structure.
    * Any previously loaded bundles are discarded.
    */
   public Lookup load() {
      // Recurses through all subdirectories and returns only .vmsg files.
      Collection<File> files =
            FileUtils.listFiles(_rootDir, FILE_FILTER, DirectoryFileFilter.DIRECTORY);
      Lookup lookup = createLookup();
      for (File file : files) {
         // Only the immediate parent folder decides the locale, at whatever depth the file sits.
         Locale locale = folderNameToLocale(file.getParentFile().getName());
         if (locale == null) {
            LOGGER.warn("Skipping file " + "'" + file + "'.");
            continue;
         }

         ResourceBundle rb;
         try {
            // An unreadable or malformed file is logged and skipped, and the other files still
            // load.
            rb = loadResourceBundle(file);
         } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Failed to load file " +
                        "'" + file + "'.", e);
            continue;
         }

         Map<String, String> resourceMap = lookup.get(locale);
         // This holds as long as LookupImpl and folderNameToLocale list the same locales.
         Validate.notNull(resourceMap, "resources");
         Enumeration<String> keys = rb.getKeys();
         while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String value = rb.getString(key);
            // Files are not sorted. When two files of one locale share a key, the one listed later
            // wins.
            String prev = resourceMap.put(key, value);
            if (prev != null) {
               LOGGER.trace("Overriding " + "'{}' with '{}'. Key '{}'.", prev, value, key);
            }
         }
      }
      return lookup;
   }
}
