package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import org.apache.commons.lang.Validate;

/**
 * Convenience interface, simply combines all needed interfaces and fixes the FilterSortPageContext
 * type to FreeRequestContextWithFSP. The default handle method checks the type of the incoming
 * context with Validate.isTrue and casts it properly.
 */
public interface FreeFilterSortPageHandler
      extends FreeRequestHandler, FilterSortPageHandler<FreeRequestContextWithFSP> {

   @Override
   Promise<? extends DrPagedResponse<? extends DrData>> handle(
         DrData input, FreeRequestContextWithFSP context);

   /**
    * Bridges the FreeRequestHandler entry point to the FSP overload; Validate.isTrue throws
    * IllegalArgumentException for a context without filter, sort and page data.
    */
   @Override
   default Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {
      Validate.isTrue(context instanceof FreeRequestContextWithFSP);
      // The cast makes overload resolution pick the abstract FSP method rather than recurse here.
      return handle(input, (FreeRequestContextWithFSP)context);
   }
}
