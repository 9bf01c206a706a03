// Stand-in for the SDK's generated constants of the same name: property paths of a type.
package com.vmware.vim.constants.dr;

/**
 * Property paths of the type.
 */
public final class FOLDER {

   public static final class PEER_ {
      public static final String FOLDER = "peer.folder";

      private PEER_() {
      }
   }

   private FOLDER() {
   }
}
