// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * A SAML message sent or received, by its id.
 */
public class Message {

   private final String _id;
   private final String _relayState;

   public Message(String id, String relayState) {
      _id = id;
      _relayState = relayState;
   }

   public String getId() {
      return _id;
   }

   public String getRelayState() {
      return _relayState;
   }
}
