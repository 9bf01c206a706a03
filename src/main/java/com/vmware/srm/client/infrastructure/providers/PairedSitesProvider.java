/*
 * Adapts a related-objects provider keyed by SrmServer into one that takes no input. Each call
 * uses the request context's external server as the source and passes the delegate's list back as
 * a new DrDataList.
 */
package com.vmware.srm.client.infrastructure.providers;

import com.vmware.srm.client.infrastructure.related.RelatedObjectsProvider;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;

/**
 * Provider for paired remote sites.
 *
 * @param <U> DrData object type, children of the paired sites
 */
public class PairedSitesProvider<U extends DrData> implements RelatedObjectsProvider<Void, U> {
   private SrmRequestContext                _context;
   private RelatedObjectsProvider<SrmServer, U> _delegateProvider;
   
   public PairedSitesProvider(SrmRequestContext context,
                              RelatedObjectsProvider<SrmServer, U> delegateProvider) {
      this._context = context;
      this._delegateProvider = delegateProvider;
   }

   /**
    * @see RelatedObjectsProvider#getRelatedObjects
    */
   @Override
   public Promise<? extends DrDataList<U>> getRelatedObjects(Void source) {
      // The Void argument is ignored; the source server is read from the context on every call
      // rather than stored at construction.
      return _delegateProvider
                              .getRelatedObjects(_context.extServer())
                              // copy the result into a new list
                              .thenApply(DrDataList::new);
   }
}
