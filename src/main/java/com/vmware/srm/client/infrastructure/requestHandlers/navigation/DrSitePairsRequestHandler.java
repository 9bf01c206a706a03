/*
 * Answers a free request with the DR site pairs of the request context's view: a SitePairHelper
 * computes them asynchronously and the resulting list is wrapped in a DrDataList, while the input
 * data is never read.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

@DrInputType
public class DrSitePairsRequestHandler implements FreeRequestHandler {

   /**
    * Created together with the handler and reused for every request this handler serves.
    */
   private final SitePairHelper _pairHandler = new SitePairHelper();

   @Override
   public Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {
      return _pairHandler.getDrSitePairs(context.view()).thenApply(DrDataList::new);
   }
}
