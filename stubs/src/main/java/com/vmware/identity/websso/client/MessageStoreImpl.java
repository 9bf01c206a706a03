// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps messages in memory, by id.
 */
public class MessageStoreImpl implements MessageStore {

   private final Map<String, Message> _messages = new ConcurrentHashMap<>();

   @Override
   public void add(Message message) {
      _messages.put(message.getId(), message);
   }

   @Override
   public Message remove(String id) {
      return id == null ? null : _messages.remove(id);
   }
}
