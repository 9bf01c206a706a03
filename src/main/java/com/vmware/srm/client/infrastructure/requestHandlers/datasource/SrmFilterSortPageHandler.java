package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import org.apache.commons.lang.Validate;

/**
 * Convenience interface, simply combines all needed interfaces and fixes the FilterSortPageContext
 * type to SrmRequestContextWithFSP. The default handle method checks the type of the incoming
 * context with Validate.isTrue and casts it properly.
 */
public interface SrmFilterSortPageHandler
      extends SrmRequestHandler, FilterSortPageHandler<SrmRequestContextWithFSP> {

   @Override
   Promise<? extends DrPagedResponse<? extends DrData>> handle(
         DrData input, SrmRequestContextWithFSP context);

   /**
    * Bridges the SrmRequestHandler entry point to the FSP overload; Validate.isTrue throws
    * IllegalArgumentException for a context without filter, sort and page data.
    */
   @Override
   default Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      Validate.isTrue(context instanceof SrmRequestContextWithFSP);
      // The cast makes overload resolution pick the abstract FSP method rather than recurse here.
      return handle(input, (SrmRequestContextWithFSP)context);
   }
}
