// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * A SAML message sent or received, by its id: its relay state, the session index it concerns,
 * its data (AuthnData of a successful sign-in) and, for a failure, the result of its validation.
 */
public class Message {

   private final String _id;
   private final String _relayState;
   private final String _sessionIndex;
   private final Object _messageData;
   private final ValidationResult _validationResult;

   public Message(String id, String relayState) {
      this(id, relayState, null, null, null);
   }

   public Message(String id, String relayState, String sessionIndex, Object messageData,
         ValidationResult validationResult) {
      _id = id;
      _relayState = relayState;
      _sessionIndex = sessionIndex;
      _messageData = messageData;
      _validationResult = validationResult;
   }

   public String getId() {
      return _id;
   }

   public String getRelayState() {
      return _relayState;
   }

   public String getSessionIndex() {
      return _sessionIndex;
   }

   public Object getMessageData() {
      return _messageData;
   }

   public ValidationResult getValidationResult() {
      return _validationResult;
   }
}
