/*
 * Contract for payload objects, with a shared empty instance, a validation hook and an optional
 * short text form.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol;

public interface DrData {

   static final DrData EMPTY = new DrData() {};
   static final Class<?>[] EMPTY_PARAMS = new Class[0];

   /** Validates the data object. Can throw some exception if invalid. */
   default void validate() {};

   /**
    * True only when the runtime class itself declares toShortString; getDeclaredMethod does not
    * find inherited ones.
    */
   default boolean hasShortStringImpl() {
      try {
         getClass().getDeclaredMethod("toShortString", EMPTY_PARAMS);
         return true;
      }
      catch (NoSuchMethodException nse) {
         // default
         return false;
      }
   }

   default String toShortString() {
      return null;
   }

   String toString();


}
