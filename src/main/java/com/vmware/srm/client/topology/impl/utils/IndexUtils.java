/*
 * Groups a collection into a map of lists, keyed either by whatever a Commons Collections
 * Transformer returns for each item or, in indexByGuid, by the server GUID of each managed object
 * reference.
 */
package com.vmware.srm.client.topology.impl.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.Transformer;

/**
 * Groups items by a key, in their order.
 */
public final class IndexUtils {

   @SuppressWarnings("unchecked")
   public static <K, V> Map<K, List<V>> indexBy(Collection<V> items, Transformer key) {
      // The LinkedHashMap keeps keys in order of first appearance, and toList keeps each group in
      // input order: refs on servers A, B, A give {A: [first, third], B: [second]}. A null key
      // makes groupingBy throw NullPointerException.
      return items.stream().collect(Collectors.groupingBy(item -> (K) key.transform(item), LinkedHashMap::new,
            Collectors.toList()));
   }

   /**
    * The references by the GUID of their server.
    */
   public static Map<String, List<ManagedObjectReference>> indexByGuid(Collection<ManagedObjectReference> moRefs) {
      return indexBy(moRefs, moRef -> ((ManagedObjectReference) moRef).getServerGuid());
   }

   private IndexUtils() {
   }
}
