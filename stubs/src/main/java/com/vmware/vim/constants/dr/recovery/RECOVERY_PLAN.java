// Stand-in for the SDK's generated constants of the same name: property paths of a type.
package com.vmware.vim.constants.dr.recovery;

/**
 * Property paths of the type.
 */
public final class RECOVERY_PLAN {

   public static final class PEER_ {
      public static final String PLAN = "peer.plan";

      private PEER_() {
      }
   }

   public static final class INFO_ {
      public static final String NAME = "info.name";

      private INFO_() {
      }
   }

   private RECOVERY_PLAN() {
   }
}
