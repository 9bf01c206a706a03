// Stand-in for the SDK's generated constants of the same name: property paths of a type.
package com.vmware.vim.constants.dr.replication;

/**
 * Property paths of the type.
 */
public final class PROTECTION_GROUP {

   public static final class BASIC_SETTINGS_ {
      public static final String NAME = "basicSettings.name";

      private BASIC_SETTINGS_() {
      }
   }

   private PROTECTION_GROUP() {
   }
}
