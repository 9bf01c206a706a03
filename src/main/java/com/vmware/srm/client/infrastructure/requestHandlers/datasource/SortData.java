package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

/**
 * Carries information about sorting direction and attribute according to which the data should be sorted.
 * The information is extracted from the FilterSortPageData supplied
 * by the grid in the request.
 *
 */
public interface SortData {

   /** Gets the grid's sorting property name. */
   String getSortProperty();

   /** Gets the grid's sorting order. */
   SortOrder getSortOrder();

}
