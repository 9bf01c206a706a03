// Stand-in for the SDK class of the same name.
package com.vmware.vapi.core;

/**
 * The context of a call: who makes it.
 */
public class ExecutionContext {

   /**
    * Authenticates a call with a SAML token.
    */
   public static final class SecurityContext {
      private final String _samlToken;

      /**
       * @param samlToken the token's XML
       */
      public SecurityContext(String samlToken) {
         _samlToken = samlToken;
      }

      public String getSamlToken() {
         return _samlToken;
      }
   }

   private final SecurityContext _securityContext;

   public ExecutionContext(SecurityContext securityContext) {
      _securityContext = securityContext;
   }

   public SecurityContext retrieveSecurityContext() {
      return _securityContext;
   }
}
