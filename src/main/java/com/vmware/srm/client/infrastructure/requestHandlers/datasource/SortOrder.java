/*
 * Sort directions, each wrapping a given comparator: Ascending keeps the argument order,
 * Descending swaps it.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import java.util.Comparator;

/**
 * Enum defining sort order
 *
 */
public enum SortOrder {
   Ascending {

      @Override
      public <T> Comparator<T> apply(Comparator<T> comparator) {
         return (a,b) -> comparator.compare(a, b);
      }
   },

   Descending {
      @Override
      public <T> Comparator<T> apply(Comparator<T> comparator) {
         // Example: if comparator puts 1 before 2, Descending compares (2, 1), so 2 comes first.
         return (a,b) -> comparator.compare(b, a);
      }
   };

   /*Sets needed order for passed comparator*/
   public abstract <T> Comparator<T> apply (Comparator<T> comparator);
}
