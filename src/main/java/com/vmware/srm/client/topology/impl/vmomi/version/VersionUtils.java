package com.vmware.srm.client.topology.impl.vmomi.version;

import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.Arrays;

/**
 * API versions: a version is named by its marker class in a binding's version package, such as
 * com.vmware.vim.binding.dr.version.version18; the numbers in the simple name order the versions
 * of a package (v7_0 is 7.0).
 */
public final class VersionUtils {

   public static VmodlVersion getVcVmodlVersion(Class<?> versionMarker) {
      return new VmodlVersion(versionMarker.getName());
   }

   public static VmodlVersion getSrmVmodlVersion(Class<?> versionMarker) {
      return new VmodlVersion(versionMarker.getName());
   }

   public static VmodlVersion getHmsVmodlVersion(Class<?> versionMarker) {
      return new VmodlVersion(versionMarker.getName());
   }

   /**
    * Whether the actual version is of the required one's package and not older.
    */
   public static boolean isCompatible(VmodlVersion actual, VmodlVersion required) {
      String a = actual.getName();
      String r = required.getName();
      return a.substring(0, a.lastIndexOf('.')).equals(r.substring(0, r.lastIndexOf('.')))
            && Arrays.compare(numbers(a), numbers(r)) >= 0;
   }

   private static int[] numbers(String version) {
      return Arrays.stream(version.substring(version.lastIndexOf('.') + 1).split("\\D+"))
            .filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
   }

   private VersionUtils() {
   }
}
