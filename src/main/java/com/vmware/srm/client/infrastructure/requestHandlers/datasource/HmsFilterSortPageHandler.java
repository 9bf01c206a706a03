package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.HmsRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import org.apache.commons.lang.Validate;

/**
 * Convenience interface, simply combines all needed interfaces and fixes the FilterSortPageContext
 * type to HmsRequestContextWithFSP. The default handle method checks the type of the incoming
 * context with Validate.isTrue and casts it properly.
 */
public interface HmsFilterSortPageHandler
      extends HmsRequestHandler, FilterSortPageHandler<HmsRequestContextWithFSP> {

   @Override
   Promise<? extends DrPagedResponse<? extends DrData>> handle(
         DrData input, HmsRequestContextWithFSP context);

   /**
    * Bridges the HmsRequestHandler entry point to the FSP overload; Validate.isTrue throws
    * IllegalArgumentException for a context without filter, sort and page data.
    */
   @Override
   default Promise<? extends DrData> handle(DrData input, HmsRequestContext context) {
      Validate.isTrue(context instanceof HmsRequestContextWithFSP);
      // The cast makes overload resolution pick the abstract FSP method rather than recurse here.
      return handle(input, (HmsRequestContextWithFSP)context);
   }
}
