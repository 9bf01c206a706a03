/*
 * Response for a paged grid request: one DrDataList page of items plus a total record count,
 * itself DrData.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

public interface DrPagedResponse<T extends DrData>
extends DrData {

   DrDataList<T> getDataList();

   long getTotalRecords();

}
