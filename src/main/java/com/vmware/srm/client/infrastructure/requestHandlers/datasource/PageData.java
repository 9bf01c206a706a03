package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

/**
 * Carries information about page start index and page size.
 * The information is extracted from the FilterSortPageData supplied
 * by the grid in the request.
 *
 */
public interface PageData {

   /** Gets the page start index. */
   long getStartIndex();

   /** Gets the page size. */
   int getPageSize();
}
