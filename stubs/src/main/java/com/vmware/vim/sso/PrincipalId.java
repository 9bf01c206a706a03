// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso;

/**
 * A user by name and domain.
 */
public final class PrincipalId {

   private final String name;
   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }

   @Override
   public String toString() {
      return name + "@" + domain;
   }
}
