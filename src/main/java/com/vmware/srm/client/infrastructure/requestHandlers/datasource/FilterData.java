package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

/**
 * Carries information about filter property and filter value.
 * The information is extracted from the FilterSortPageData supplied
 * by the grid in the request.
 *
 */
public interface FilterData {

   /** Gets the grid's filter attribute name to filter by. */
   String getFilterProperty();

   /** Gets the grid's filter value to search for. */
   String getFilterValue();
}
