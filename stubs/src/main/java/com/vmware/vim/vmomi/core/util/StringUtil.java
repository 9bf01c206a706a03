// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.util;

/**
 * Text helpers for toString methods.
 */
public final class StringUtil {

   private static final String INDENT = "   ";

   /**
    * Indents every line after a line break, and the first line too when indentFirst is set.
    */
   public static String indent(String text, boolean indentFirst) {
      if (text == null) {
         return null;
      }
      String result = text.replace("\n", "\n" + INDENT);
      return indentFirst ? INDENT + result : result;
   }

   private StringUtil() {
   }
}
