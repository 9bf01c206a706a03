// Stand-in for the SDK's generated constants of the same name: property paths of a type.
package com.vmware.vim.constants.dr;

/**
 * Property paths of the type.
 */
public final class SERVICE_INSTANCE {

   public static final class CONTENT_ {
      public static final String SITE_NAME = "content.siteName";
      public static final String SITE_MANAGER = "content.siteManager";

      private CONTENT_() {
      }
   }

   private SERVICE_INSTANCE() {
   }
}
