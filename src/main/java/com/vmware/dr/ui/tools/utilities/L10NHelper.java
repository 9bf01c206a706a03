package com.vmware.dr.ui.tools.utilities;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

/**
 * Localizes bundle keys in the locale of the current thread.
 */
public class L10NHelper {

   static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

   /**
    * Returns the task that runs the given one with the given locale as the thread's locale.
    */
   public static <T> Callable<T> withLocale(Callable<T> task, Locale locale) {
      return () -> ThreadContext.extendContext(task, new ContextApplierImpl<>(LOCALE, locale));
   }

   /**
    * Returns the thread's locale, or the JVM default outside withLocale.
    */
   public static Locale getLocale() {
      Locale locale = LOCALE.get();
      return locale != null ? locale : Locale.getDefault();
   }

   public static String localize(String bundle, ClassLoader loader, String key, Object... params) {
      return localize(bundle, loader, getLocale(), key, params);
   }

   /**
    * Returns the message of the key, with the params filled in by MessageFormat when there are
    * any. An unknown key or bundle gives the key itself.
    */
   public static String localize(String bundle, ClassLoader loader, Locale locale, String key,
        Object... params) {
      String message;
      try {
         message = ResourceBundle.getBundle(bundle, locale, loader).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
      if (params == null || params.length == 0) {
         return message;
      }
      return new MessageFormat(message, locale).format(params);
   }

   private L10NHelper() {
   }
}
