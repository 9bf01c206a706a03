// Stand-in for the SDK interface of the same name.
package com.vmware.vcenter.tokenservice;

import java.io.Serializable;

/**
 * The data of {@link TokenExchange}.
 */
public interface TokenExchangeTypes {

   /**
    * What to exchange for what: the grant, the subject and actor tokens with their types, and the
    * type of the token wanted.
    */
   class ExchangeSpec implements Serializable {
      private static final long serialVersionUID = 1L;

      private String _grantType;
      private String _subjectToken;
      private String _subjectTokenType;
      private String _actorToken;
      private String _actorTokenType;
      private String _requestedTokenType;

      public String getGrantType() {
         return _grantType;
      }

      public void setGrantType(String grantType) {
         _grantType = grantType;
      }

      public String getSubjectToken() {
         return _subjectToken;
      }

      public void setSubjectToken(String subjectToken) {
         _subjectToken = subjectToken;
      }

      public String getSubjectTokenType() {
         return _subjectTokenType;
      }

      public void setSubjectTokenType(String subjectTokenType) {
         _subjectTokenType = subjectTokenType;
      }

      public String getActorToken() {
         return _actorToken;
      }

      public void setActorToken(String actorToken) {
         _actorToken = actorToken;
      }

      public String getActorTokenType() {
         return _actorTokenType;
      }

      public void setActorTokenType(String actorTokenType) {
         _actorTokenType = actorTokenType;
      }

      public String getRequestedTokenType() {
         return _requestedTokenType;
      }

      public void setRequestedTokenType(String requestedTokenType) {
         _requestedTokenType = requestedTokenType;
      }
   }

   /**
    * The token issued: for a SAML token, its XML in Base64.
    */
   class Info implements Serializable {
      private static final long serialVersionUID = 1L;

      private final String _accessToken;

      public Info(String accessToken) {
         _accessToken = accessToken;
      }

      public String getAccessToken() {
         return _accessToken;
      }
   }
}
