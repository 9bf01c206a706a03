package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.ServersView;

/**
 * The context for a DrRequestHandler invocation.
 *
 */
public interface DrRequestContext<T extends ServersView> {

   /**
    * Gets the tree/grid view of the selected infra.
    */
   T view();

   /**
    * Dispatches a request/event message asynchronously.
    * Returns back a Promise of the response.
    */
   <P extends DrData> Promise<P> dispatch(String eventName, DrData data);

   /**
    * Exception thrown when a context property is not available for the currently handled request.
    */
   public static class ContextNotAvailable extends RuntimeException {
      /**
       * Unchecked, so context accessors such as RequestContextImpl.asSrmContext can throw it
       * without declaring it; callers that probe for an optional context must catch it explicitly.
       */
      public ContextNotAvailable(String message) {
         super(message);
      }
   }
}
