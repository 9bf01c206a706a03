package com.vmware.dr.ui.tools.utilities;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the toString texts of data classes.
 */
public class StringUtils {

   private static final String INDENT = "   ";

   /**
    * Returns label followed by the value. Arrays, also primitive and nested ones, print their
    * elements.
    */
   public static String toStringMemberObject(String label, Object value) {
      String text = Arrays.deepToString(new Object[] { value });
      return label + text.substring(1, text.length() - 1);
   }

   /**
    * Returns "name {", one indented "member = value" line per member (sorted by member name), and
    * "}".
    */
   public static String getToStringValue(String name, Map<String, Object> members) {
      StringBuilder sb = new StringBuilder(name).append(" {");
      String sep = "";
      for (Map.Entry<String, Object> e : new TreeMap<>(members).entrySet()) {
         String member = "\n" + toStringMemberObject(e.getKey() + " = ", e.getValue());
         sb.append(sep).append(member.replace("\n", "\n" + INDENT));
         sep = ",";
      }
      return sb.append("\n}").toString();
   }

   /**
    * Strips one pair of double quotes that encloses the whole text.
    */
   public static String trimQuotes(String text) {
      if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
         return text.substring(1, text.length() - 1);
      }
      return text;
   }

   private StringUtils() {
   }
}
