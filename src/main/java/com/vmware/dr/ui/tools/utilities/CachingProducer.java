package com.vmware.dr.ui.tools.utilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Produces the value of each of a fixed set of keys once, on first use, and caches it.
 */
@SuppressWarnings("serial")
public abstract class CachingProducer<K, V> implements Serializable {

   private final Map<K, K> _keys = new HashMap<>();
   private final Map<K, V> _values = new ConcurrentHashMap<>();

   protected CachingProducer(Set<K> keys) {
      for (K key : keys) {
         _keys.put(key, key);
      }
   }

   /**
    * Produces the value of a key. It is given the key from the set, not the equal key passed to
    * get, so keys may carry data that takes no part in equals.
    */
   protected abstract V produce(K key) throws Exception;

   /**
    * Returns null for a key outside the set. A failed production is thrown and tried again on the
    * next call.
    */
   public V get(K key) throws Exception {
      K known = _keys.get(key);
      if (known == null) {
         return null;
      }
      V value = _values.get(known);
      if (value == null) {
         synchronized (this) {
            value = _values.get(known);
            if (value == null) {
               value = produce(known);
               _values.put(known, value);
            }
         }
      }
      return value;
   }
}
