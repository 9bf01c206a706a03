/*
 * Exception for filter/sort/page handling, a DrClientProtocolException subclass whose four
 * constructors pass their arguments unchanged to the matching superclass constructor.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrClientProtocolException;

/**
 * Represents an exception raised when handling a request for datasource context.
 *
 */
public class FilterSortPageHandlerException extends DrClientProtocolException {

   /**
    * Fixed serialization version; changing it makes previously serialized instances fail to
    * deserialize.
    */
   private static final long serialVersionUID = 2332471425731316818L;

   public FilterSortPageHandlerException() {
      super();
   }

   public FilterSortPageHandlerException(String message) {
      super(message);
   }

   public FilterSortPageHandlerException(Throwable cause) {
      super(cause);
   }

   public FilterSortPageHandlerException(String message, Throwable cause) {
      super(message, cause);
   }
}
