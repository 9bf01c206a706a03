// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * What a sign-in request asks for. The stand-in identity provider's tokens are renewable and
 * delegable whatever the request asks.
 */
public class SsoRequestSettings {

   private final String _spAlias;
   private final String _idpAlias;
   private boolean _isRenewable;
   private boolean _isDelegable;
   private boolean _isSigned;
   private String _relayState;

   public SsoRequestSettings(String spAlias, String idpAlias) {
      _spAlias = spAlias;
      _idpAlias = idpAlias;
   }

   public String getSPAlias() {
      return _spAlias;
   }

   public String getIDPAlias() {
      return _idpAlias;
   }

   public void setIsRenewable(boolean isRenewable) {
      _isRenewable = isRenewable;
   }

   public void setIsDelegable(boolean isDelegable) {
      _isDelegable = isDelegable;
   }

   public boolean isSigned() {
      return _isSigned;
   }

   public void setIsSigned(boolean isSigned) {
      _isSigned = isSigned;
   }

   public String getRelayState() {
      return _relayState;
   }

   public void setRelayState(String relayState) {
      _relayState = relayState;
   }
}
