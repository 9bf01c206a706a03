package com.vmware.srm.client.topology.impl.sso.external;

/**
 * The answer to a remote log-in refresh (JSON): a new SAML token of the site that issued it, and
 * a new signed refresh token for the next refresh.
 */
public class RefreshTokenResponse {

   private String _samlTokenAsXml;
   private String _refreshToken;

   public String getSamlTokenAsXml() {
      return _samlTokenAsXml;
   }

   public void setSamlTokenAsXml(String samlTokenAsXml) {
      _samlTokenAsXml = samlTokenAsXml;
   }

   public String getRefreshToken() {
      return _refreshToken;
   }

   public void setRefreshToken(String refreshToken) {
      _refreshToken = refreshToken;
   }
}
