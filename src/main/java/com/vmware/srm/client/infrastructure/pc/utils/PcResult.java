package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.function.Function;

/** Result of {@link PCUtil#retrieveProperties}. */
public interface PcResult {

   public static class UnknownPropertyException extends RuntimeException {

      public final ManagedObjectReference moRef;
      public final String property;

      public UnknownPropertyException(ManagedObjectReference moRef, String property) {
         // The message is localized, and the moRef and property stay available as fields for
         // handlers.
         super(L10N.localize("unknownPropertyErrorMessage", property, moRef));
         this.moRef = moRef;
         this.property = property;
      }
   }

   /** Thrown by {@link PcResult#getProperty} when the property of a MoRef could not be read; the
    * cause holds the underlying error. */
   public static class PcResultException extends RuntimeException {

      private static final long serialVersionUID = 1L;

      /** The moRef mentioned in the error */
      public final ManagedObjectReference moRef;

      public PcResultException(ManagedObjectReference moRef, Throwable cause) {
         // Used when the whole moRef failed, not a single property.
         super(L10N.localize("retrievedPropertiesFailForMoRefErrorMessage", moRef.toString()), cause);
         this.moRef = moRef;
      }

      public PcResultException(ManagedObjectReference moRef, String property, Throwable cause) {
         // Used when one property of the moRef is missing or could not be read.
         super(L10N.localize("missingPropertyForMoRefErrorMessage", property, moRef), cause);
         this.moRef = moRef;
      }
   }

   /** Returns the moRefs covered by this result. */
   public Collection<ManagedObjectReference> getMoRefs();

   /** Returns the retrieval error for the server with the given guid. */
   public Exception getErrorForGuid(String guid);

   /** Retrieves the value of a property. */
   public <T> T getProperty(ManagedObjectReference moRef, String propName) throws PcResultException;

   /** Gets the specified property's value. If reading it fails with a {@link PcResultException},
    * the given error handler is called with the cause: if it returns null, this method returns
    * null, otherwise the returned exception is thrown.
    * @param <T> Type of the requested property
    * @param moRef MoRef to request the value for
    * @param propName Property name
    * @param errorHandler called when reading the property results in an error
    * @return Property's value */
   default public <T> T tryGetProperty(ManagedObjectReference moRef, String propName,
         Function<Throwable, RuntimeException> errorHandler) {
      // Only PcResultException reaches the handler. Any other exception propagates unchanged.
      try {
         return getProperty(moRef, propName);
      } catch (PcResultException e) {
         // The handler sees the underlying cause, not the wrapper.
         RuntimeException error = errorHandler.apply(e.getCause());
         // A null from the handler means swallow the error and yield null.
         if (error == null){
            return null;
         }
         throw error;
      }
   }

   /** Gets the specified property's value. Returns null if reading it fails with a
    * {@link PcResultException}.
    * @param <T> Type of the requested property
    * @param moRef MoRef to request the value for
    * @param propName Property name
    * @return Property's value */
   default public <T> T tryGetProperty(ManagedObjectReference moRef, String propName) {
      // Every PcResultException is mapped to a null value.
      return tryGetProperty(moRef, propName, e -> null);
   }
}
