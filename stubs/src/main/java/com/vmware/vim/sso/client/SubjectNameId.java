// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso.client;

/**
 * The name id of a token's subject, as written in the token.
 */
public final class SubjectNameId {

   private final String value;

   public SubjectNameId(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }
}
