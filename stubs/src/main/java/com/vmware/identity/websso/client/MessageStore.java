// Stand-in for the SDK interface of the same name.
package com.vmware.identity.websso.client;

/**
 * Keeps the requests sent, so that their responses can be matched.
 */
public interface MessageStore {

   void add(Message message);

   /**
    * Takes the message of the id out of the store; null when there is none.
    */
   Message remove(String id);
}
