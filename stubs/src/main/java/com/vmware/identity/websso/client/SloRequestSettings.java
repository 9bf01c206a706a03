// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * What a logout request asks for: the end of the session of the subject.
 */
public class SloRequestSettings {

   private final String _spAlias;
   private final String _idpAlias;
   private final boolean _isSigned;
   private final String _subject;
   private final String _nameIdFormat;
   private final String _sessionIndex;
   private final String _relayState;

   public SloRequestSettings(String spAlias, String idpAlias, boolean isSigned, String subject,
         String nameIdFormat, String sessionIndex, String relayState) {
      _spAlias = spAlias;
      _idpAlias = idpAlias;
      _isSigned = isSigned;
      _subject = subject;
      _nameIdFormat = nameIdFormat;
      _sessionIndex = sessionIndex;
      _relayState = relayState;
   }

   public String getSPAlias() {
      return _spAlias;
   }

   public String getIDPAlias() {
      return _idpAlias;
   }

   public boolean isSigned() {
      return _isSigned;
   }

   public String getSubject() {
      return _subject;
   }

   public String getNameIDFormat() {
      return _nameIdFormat;
   }

   public String getSessionIndex() {
      return _sessionIndex;
   }

   public String getRelayState() {
      return _relayState;
   }
}
