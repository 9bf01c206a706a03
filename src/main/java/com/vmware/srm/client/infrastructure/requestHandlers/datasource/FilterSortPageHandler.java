package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FilterSortPageContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Handler that can be used to fetch paged and sorted data back to the grid.
 *
 */
public interface FilterSortPageHandler<T extends FilterSortPageContext> {

   /**
    * T narrows the context a handler receives; the Srm, Hms and Free subinterfaces fix it to their
    * WithFSP context.
    */
   Promise<? extends DrPagedResponse<? extends DrData>> handle(DrData data, T context);

}
