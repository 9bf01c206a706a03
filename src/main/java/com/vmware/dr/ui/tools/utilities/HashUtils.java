package com.vmware.dr.ui.tools.utilities;

import java.util.Arrays;
import java.util.Objects;

/**
 * hashCode/equals helpers; arrays are compared and hashed by content.
 */
public class HashUtils {

   public static int getHashCode(Object... values) {
      return Arrays.deepHashCode(values);
   }

   /**
    * Two nulls are equal.
    */
   public static boolean areEqual(Object a, Object b) {
      return Objects.deepEquals(a, b);
   }

   private HashUtils() {
   }
}
