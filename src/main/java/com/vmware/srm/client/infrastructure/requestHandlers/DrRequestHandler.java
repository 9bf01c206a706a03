package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * An abstract definition of DR request handlers. This interface represents
 * handlers of a certain type as defined by <code>T</code>. The interface is
 * defined as parametrized to allow the definition of sub interfaces that define
 * adjacent types of handlers.
 *
 */
public interface DrRequestHandler<T extends DrRequestContext<?>>
{
   /**
    * Handles the input data asynchronously.
    *
    * @param data
    *           the data to handle
    * @param ctx
    *           the context, in which the data is handled.
    *
    * @return A promise that will be resolved with the result of the execution.
    */
   Promise<? extends DrData> handle(DrData data, T ctx);

   /**
    * Gets the type of data the handler expects as input for
    * {@link #handle(DrData, DrRequestContext)}.
    *
    * @return The class of data accepted by the handler. Can be <code>null</code>.
    */
   default Class<? extends DrData> getInputArgType()
   {
      // @Inherited makes an annotation on a superclass count here, but one placed only on an
      // implemented interface is not found.
      DrInputType annotation = getClass().getAnnotation(DrInputType.class);
      if (annotation == null)
      {
         // Every concrete handler needs the annotation, including those that take no input.
         throw new IllegalStateException("No '@DrInputType' specified");
      }
      Class<? extends DrData> result = annotation.value();

      if (result == DrInputType.NoArgs.class)
      {
         // Null means the handler expects no input.
         return null;
      }

      return result;
   }

   default String getHandlerName()
   {
      // Handlers with the same simple name in different packages get the same name.
      return getClass().getSimpleName();
   }
}
