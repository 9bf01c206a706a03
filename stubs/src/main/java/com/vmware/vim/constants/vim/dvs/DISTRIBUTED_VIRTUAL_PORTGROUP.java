// Stand-in for the SDK's generated constants of the same name: property paths of a type.
package com.vmware.vim.constants.vim.dvs;

/**
 * Property paths of the type.
 */
public final class DISTRIBUTED_VIRTUAL_PORTGROUP {

   public static final class CONFIG_ {
      public static final String BACKING_TYPE = "config.backingType";

      private CONFIG_() {
      }
   }

   private DISTRIBUTED_VIRTUAL_PORTGROUP() {
   }
}
