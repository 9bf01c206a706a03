package com.vmware.srm.client.infrastructure.websockets.requesthandlers;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;

/**
 * Web Sockets data feed handler interface.
 *
 * <p>All implementations of this interface must be annotated with
 * {@link com.vmware.srm.client.infrastructure.requestHandlers.DrInputType}.
 *
 * @param <T> Input argument type
 * @param <V> View type that will be passed into the handler.
 */
public interface DrWsRequestHandler <T extends DrData, V extends ExtensionServersView> {

   enum Signal {
      Start,
      Stop
   }

   /**
    * Handler implementation.
    * @param data Request argument.
    * @param view View to use as a context.
    * @param signals Start and stop signals
    * @return Stream of response data.
    */
   Stream<? extends DrData> handle(T data, V view, Stream<Signal> signals);

   /**
    * Returns the input argument type declared by {@link DrInputType},
    * or null when the handler takes no arguments.
    */
   @SuppressWarnings("unchecked")
   default Class<T> getInputArgType() {
      // The annotation is read from the runtime class, so each concrete handler must carry it;
      // without it every lookup of the input type fails here.
      DrInputType annotation = getClass().getAnnotation(DrInputType.class);
      if (annotation == null) {
         throw new IllegalStateException("No '@DrInputType' specified");
      }
      Class<? extends DrData> result = annotation.value();
      // The NoArgs marker maps to null, which the deserializer takes as "read no drData".
      if (result == DrInputType.NoArgs.class) {
         return null;
      } else {
         // Unchecked: nothing ties the annotation value to T, so a mismatch surfaces only where
         // the parsed data is used as T.
         return (Class<T>)result;
      }
   }

   /**
    * Returns the human readable name of the Handler
    */
   default String getHandlerName() {
      return getClass().getSimpleName();
   }
}
