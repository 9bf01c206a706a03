// Stand-in for the SDK's generated constants of the same name: property paths of a type.
package com.vmware.vim.constants.dr.replication;

/**
 * Property paths of the type.
 */
public final class VM_PROTECTION_GROUP {

   public static final class PEER_ {
      public static final String GROUP = "peer.group";

      private PEER_() {
      }
   }

   private VM_PROTECTION_GROUP() {
   }
}
