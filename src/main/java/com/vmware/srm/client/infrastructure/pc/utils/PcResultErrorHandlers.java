package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.vim.binding.vim.fault.NoPermission;

import java.util.function.Function;

/** Gathers common error handlers for methods like
 * {@link PcResult#tryGetProperty(com.vmware.vim.binding.vmodl.ManagedObjectReference, String, java.util.function.Function)} */
public class PcResultErrorHandlers {

   /** Passes through NoPermission and unknown property errors, ignores all others. */
   private static final Function<Throwable, RuntimeException> NO_PERMISSION_HANDLER = e -> {
      // The casts require NoPermission and UnknownPropertyException to be RuntimeExceptions. The
      // same exception instance is rethrown.
      if (e instanceof NoPermission) {
         return (RuntimeException) e;
      } else if (e instanceof PcResult.UnknownPropertyException) {
         return (RuntimeException) e;
      }
      return null;
   };

   /** Returns an error handler that rethrows {@link NoPermission} and
    * {@link PcResult.UnknownPropertyException} errors and ignores all others.
    * @return The error handler. */
   public static Function<Throwable, RuntimeException> checkNoPermissionError() {
      // Returns one shared, stateless instance on every call.
      return NO_PERMISSION_HANDLER;
   }
}
