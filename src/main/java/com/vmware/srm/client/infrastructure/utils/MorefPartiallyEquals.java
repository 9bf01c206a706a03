/*
 * Compares managed object references by type and value alone, and wraps one reference as a
 * commons-collections Predicate so candidates can be tested against it. setMoref swaps the wrapped
 * reference and returns the same instance.
 */
package com.vmware.srm.client.infrastructure.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.collections.Predicate;

/**
 * Class that encapsulates Moref and 'equals' predicate for Moref, which ignores Moref.serverGuid property.
 */
public class MorefPartiallyEquals implements Predicate {

   public static MorefPartiallyEquals getInstance(ManagedObjectReference moref) {
      return new MorefPartiallyEquals(moref);
   }

   public static boolean partiallyEquals(ManagedObjectReference moref, ManagedObjectReference other) {
      if (moref != null && other != null) {
         // False whenever either argument is null or the first has a null type or value; a null
         // type or value on the second just fails equals.
         if (moref.getType() != null && moref.getValue() != null) {
            return moref.getType().equals(other.getType())
               && moref.getValue().equals(other.getValue());
         }
      }

      return false;
   }

   private ManagedObjectReference _moref;

   public MorefPartiallyEquals(ManagedObjectReference moref) {
      _moref = moref;
   }

   @Override
   public boolean evaluate(Object object) {
      return partiallyEquals(_moref, (ManagedObjectReference) object);
   }

   public MorefPartiallyEquals setMoref(ManagedObjectReference moref) {
      _moref = moref;
      return this;
   }

}
