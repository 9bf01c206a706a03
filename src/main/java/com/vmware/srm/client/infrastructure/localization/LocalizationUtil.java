/*
 * Translates message keys and exceptions into localized text through a CatalogLookup held in a
 * volatile static field. init and reload replace that lookup. getLocalizedMessage(Exception,
 * Locale) chooses a path. An ExtendedFault whose type id has the vcDr prefix goes to the SRM path
 * and one with the vcHms prefix goes to the HMS path. Anything else whose class is in the VC
 * binding package goes to the VC path, and all other exceptions return their own message. Each
 * path looks up "<id>.summary" and treats a result equal to the key as no translation. VC
 * templates fill {prop} placeholders from bean properties. SRM and HMS templates fill [data.key]
 * placeholders from the fault's data, and SRM also fills them from nested faults.
 */
package com.vmware.srm.client.infrastructure.localization;

import com.vmware.dr.ui.tools.utilities.L10NHelper;
import com.vmware.srm.client.infrastructure.localization.catalogManager.CatalogLoader;
import com.vmware.srm.client.infrastructure.localization.catalogManager.CatalogLookup;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.fault.ExtendedFault;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util for ui localization, includes translation from localizable message ids (L10N Strings)
 * to localized messages (#L10N Strings)
 * Usage for translating messages:
 * {@link LocalizationUtil#getLocalizedMessage(String)}
 * {@link LocalizationUtil#getLocalizedMessage(Exception)}
 *
 * Exposes methods for catalog manipulations for internal use:
 * {@link LocalizationUtil#init(String)}, {@link LocalizationUtil#reload()}
 */
public class LocalizationUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(LocalizationUtil.class);
   /**
    * Default locale passed to each CatalogLookup, both the initial empty one and each reloaded
    * one.
    */
   private static final Locale DEFAULT_LOCALE = Locale.US;

   // assigned on startup in filter init() method
   private static volatile CatalogLoader LOADER;

   // assigned on startup in filter init() method, can be reloaded
   private static volatile CatalogLookup LOOK_UP =
         new CatalogLookup(CatalogLoader.EMPTY, DEFAULT_LOCALE);

   /**
    * Compared with the exception's canonical class name to select the VC path.
    */
   private static final String VC_PACKAGE = "com.vmware.vim.binding.vim";

   private static final String SRM_FAULT_KEY_PREFIX = "com.vmware.vcDr.";
   private static final String HMS_FAULT_KEY_PREFIX = "com.vmware.vcHms.";

   private static final String SUMMARY_KEY_SUFFIX = ".summary";
   private static final String HMS_METHOD_FAULT_ID = "com.vmware.vcHms.hms.fault.HmsMethodFault";

   private static final String PROP_GROUP = "prop";
   private static final String ENUM_TYPE_GROUP = "type";

   private static final String VC_PROPERTY_PLACEHOLDER =
         "\\{\\s?((?<" + PROP_GROUP + ">\\w+)(\\.@enum\\.(?<"
               + ENUM_TYPE_GROUP + ">\\w+(\\.\\w+)*))?)(\\.\\w+)*\\s?}";

   private static final Pattern VC_PROP = Pattern.compile(VC_PROPERTY_PLACEHOLDER);
   /**
    * Matches [data.key], where the key may contain dots. For example, "[data.vmName]" captures
    * "vmName".
    */
   private static final Pattern DATA_PROP = Pattern.compile("\\[data\\.(?<"
         + PROP_GROUP + ">(\\w+\\.*)+)]");

   /**
    * Called from CatalogDownloadFilter.init. Sets the loader first because reload refuses to run
    * without one.
    */
   static void init(String baseDir) {

      LOADER = new CatalogLoader(baseDir);
      reload();
   }

   /**
    * Returns false and keeps the previous lookup when loading throws a RuntimeException. Before
    * init, lookups use the empty catalog created with the field.
    */
   public static boolean reload() {
      if (LOADER == null) {
         throw new IllegalStateException("LOADER");
      }

      try {
         LOOK_UP = new CatalogLookup(LOADER.load(), DEFAULT_LOCALE);
         return true;
      } catch (RuntimeException e) {
         LOGGER.warn("Failed to reload catalogs", e);
         return false;
      }
   }

   public static String getLocalizedMessage(String key) {
      // The locale comes from L10NHelper.getLocale, not from a parameter.
      return getLocalizedMessageGivenLocale(key, L10NHelper.getLocale());
   }

   private static String getLocalizedMessageGivenLocale(String key, Locale locale) {
      return LOOK_UP.getLocalizedMessage(locale, key);
   }

   public static String getLocalizedMessage(Exception fault) {
      return getLocalizedMessage(fault, L10NHelper.getLocale());
   }

   private static String getVcLocalizedMessage(Exception fault, Locale locale) {
      Validate.notNull(fault);

      if (!(fault instanceof MethodFault || fault instanceof RuntimeFault)) {
         return fault.getMessage();
      }

      // The key is built from the simple class name. For example, a class named NotFound looks up
      // "NotFound.summary".
      String faultKey = fault.getClass().getSimpleName() + SUMMARY_KEY_SUFFIX;
      String messageTemplate = LOOK_UP.getLocalizedMessage(locale, faultKey);

      if (faultKey.equals(messageTemplate)) {
         // no translation found, fallback to using native exception message
         return fault.getMessage();
      }

      Matcher m = VC_PROP.matcher(messageTemplate);
      if (m.find()) {
         // Initial capacity of twice the template length is only a sizing guess for the expanded
         // text.
         StringBuffer sb = new StringBuffer(2 * messageTemplate.length());
         do {
            String property = m.group(PROP_GROUP);
            String enumType = m.group(ENUM_TYPE_GROUP);

            // String.valueOf renders a null property as "null", and a failed read yields the
            // property name.
            String value = String.valueOf(getPropertyValue(fault, property));
            if (enumType == null) {
               // quoteReplacement keeps any $ or \ in the value literal instead of treating it as
               // a group reference.
               m.appendReplacement(sb, Matcher.quoteReplacement(value));

            } else {
               // For example, type "vm.Power" and value "on" look up "vm.Power.on.summary". A
               // missing entry is inserted as whatever the lookup returns for that key.
               String enumKey = enumType + '.' + value + SUMMARY_KEY_SUFFIX;
               String msg = LOOK_UP.getLocalizedMessage(locale, enumKey);
               m.appendReplacement(sb, Matcher.quoteReplacement(msg));
            }
         } while (m.find());
         // appendTail adds the template text after the last placeholder.
         m.appendTail(sb);
         return sb.toString();
      }

      return messageTemplate;
   }

   // In case property evaluation fails this method returns property name string
   private static Object getPropertyValue(Throwable throwable, String propName) {
      try {
         // Reads a bean property through its getter. Any failure, including a missing property, is
         // logged, and the name is used instead.
         return PropertyUtils.getProperty(throwable, propName);

      } catch (Exception exc) {

         LOGGER.warn("Failed to read property '{}' of '{}'", propName, throwable);
         return propName;
      }
   }

   private static String getHmsLocalizedMessage(Throwable fault, Locale locale) {
      Validate.notNull(fault);

      if (!(fault instanceof ExtendedFault)) {
         return fault.getMessage();
      }

      ExtendedFault extendedFault = (ExtendedFault)fault;
      String id = extendedFault.getFaultTypeId();
      // A generic HMS method fault is localized through its cause, when it has one distinct from
      // itself. The identity check stops a fault that names itself from recursing at once.
      if (HMS_METHOD_FAULT_ID.equals(id)) {
         Exception cause = extendedFault.getFaultCause();
         if (cause != null && cause != extendedFault) {
            return getLocalizedMessage(cause, locale);
         }
      }

      String key = id + SUMMARY_KEY_SUFFIX;
      String messageTemplate = LOOK_UP.getLocalizedMessage(locale, key);
      if (key.equals(messageTemplate)) {
         // no translation found, fallback to using native exception message
         return extendedFault.getMessage();
      }

      Map<String, String> dataValueByKey = getDataPropertyValueByKey(extendedFault);
      Matcher m = DATA_PROP.matcher(messageTemplate);
      if (m.find()) {
         // Initial capacity adds roughly 10 characters per data value to the template length.
         StringBuffer sb = new StringBuffer(messageTemplate.length() + dataValueByKey.size() * 10);
         do {
            String nextKey = m.group(PROP_GROUP);
            // Unknown keys leave the key name in place. For example, "[data.vm]" with no "vm"
            // entry becomes "vm".
            m.appendReplacement(sb, Matcher.quoteReplacement(dataValueByKey.getOrDefault(nextKey, nextKey)));
         } while (m.find());
         m.appendTail(sb);
         return sb.toString();
      }
      return messageTemplate;
   }

   private static String getSrmLocalizedMessage(Exception fault, Locale locale) {
      Validate.notNull(fault);

      if (!(fault instanceof ExtendedFault)) {
         return fault.getMessage();
      }

      ExtendedFault extendedFault = (ExtendedFault)fault;
      if (!extendedFault.getFaultTypeId().startsWith(SRM_FAULT_KEY_PREFIX)) {
         return extendedFault.getMessage();
      }

      String key = extendedFault.getFaultTypeId() + SUMMARY_KEY_SUFFIX;
      String messageTemplate = LOOK_UP.getLocalizedMessage(locale, key);

      if (key.equals(messageTemplate)) {
         // no translation found, fallback to using native exception message
         return extendedFault.getMessage();
      }

      Map<String, MethodFault> faultByKey = getNestedFaultsByKey(extendedFault);
      Map<String, String> dataValueByKey = getDataPropertyValueByKey(extendedFault);

      // Unlike the HMS path, a template with nothing to fill falls back to the native message
      // instead of the template.
      if (faultByKey.isEmpty() && dataValueByKey.isEmpty()) {
         return extendedFault.getMessage();
      }

      Matcher m = DATA_PROP.matcher(messageTemplate);
      if(m.find()) {
         StringBuffer sb = new StringBuffer(messageTemplate.length() +
               (faultByKey.size() + dataValueByKey.size()) * 10);

         do {
            String nextKey = m.group(PROP_GROUP);
            // A nested fault wins over a data value with the same key. The nested fault is
            // localized recursively and can take any of the three paths.
            MethodFault mf = faultByKey.get(nextKey);
            if (mf == null) {
               m.appendReplacement(sb, Matcher.quoteReplacement(dataValueByKey.getOrDefault(nextKey, nextKey)));

            } else {
               m.appendReplacement(sb, Matcher.quoteReplacement(getLocalizedMessage(mf, locale)));
            }
         } while (m.find());
         m.appendTail(sb);
         return sb.toString();
      }
      // A template without [data.key] placeholders also yields the native message here.
      return extendedFault.getMessage();
   }

   public static String getLocalizedMessage(Exception fault, Locale locale) {
      Validate.notNull(fault, "fault");

      if (fault instanceof ExtendedFault) {
         ExtendedFault ef = (ExtendedFault)fault;

         // The SRM prefix is checked before the HMS prefix. An ExtendedFault matching neither
         // falls through to the class-name test below.
         if (ef.getFaultTypeId().startsWith(SRM_FAULT_KEY_PREFIX)) {
            return getSrmLocalizedMessage(ef, locale);

         } else if (ef.getFaultTypeId().startsWith(HMS_FAULT_KEY_PREFIX)) {
            return getHmsLocalizedMessage(ef, locale);
         }
      }

      if (fault.getClass().getCanonicalName().startsWith(VC_PACKAGE)) {
         return getVcLocalizedMessage(fault, locale);
      }

      return fault.getMessage();
   }

   /**
    * Collectors.toMap throws IllegalStateException when two entries share a key and
    * NullPointerException on a null value.
    */
   private static Map<String, String> getDataPropertyValueByKey(ExtendedFault fault) {
      KeyValue[] params = fault.getData();
      if (ArrayUtils.isEmpty(params)) {
         return Collections.<String, String>emptyMap();
      }
      return Arrays.stream(params).collect(Collectors.toMap(KeyValue::getKey, KeyValue::getValue));
   }

   private static Map<String, MethodFault> getNestedFaultsByKey(ExtendedFault fault) {
      LocalizableMessage[] messageArray = fault.getFaultMessage();
      if (ArrayUtils.isEmpty(messageArray)) {
         return Collections.<String, MethodFault>emptyMap();
      }
      // Only the first fault message whose key equals the fault's own type id is used, and its
      // arguments supply the nested faults.
      LocalizableMessage message =
            Arrays.stream(messageArray)
                  .filter(msg -> fault.getFaultTypeId().equals(msg.getKey()))
                  .findFirst()
                  .orElse(null);
      if (message == null) {
         return Collections.<String, MethodFault>emptyMap();
      }
      KeyAnyValue[] faults = message.getArg();
      if (ArrayUtils.isEmpty(faults)) {
         return Collections.<String, MethodFault>emptyMap();
      }
      // Keeps only arguments whose value is a MethodFault other than this fault itself, so a fault
      // that lists itself does not recurse. Duplicate keys make toMap throw.
      return Arrays.stream(faults)
            .filter(kav -> (kav.getValue() instanceof MethodFault) && (kav.getValue() != fault))
            .collect(Collectors.toMap(
                  KeyAnyValue::getKey, kav -> (MethodFault)kav.getValue()));
   }
}
