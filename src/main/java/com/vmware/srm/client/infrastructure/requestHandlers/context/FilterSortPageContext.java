package com.vmware.srm.client.infrastructure.requestHandlers.context;

import com.vmware.srm.client.infrastructure.requestHandlers.datasource.FilterData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.PageData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.SortData;

/**
 * The filter, sort and page data for a DrRequestHandler invocation.
 *
 */
public interface FilterSortPageContext {

   /** Gets FilterData extracted from the view/request. */
   FilterData getFilterData();

   /** Gets SortData extracted from the view/request. */
   SortData getSortData();

   /** Gets PageData extracted from the view/request. */
   PageData getPageData();

}
