/*
 * Runs one property-collector retrieval against a service and gathers every page of its answer.
 * retrieveProperties resolves the service's collector, makes a stub and calls retrievePropertiesEx
 * with the stored filter specs. continueStream then follows each continuation token. The pages are
 * flattened into one stream and reduced into a single list in arrival order. The guid only travels
 * along for callers to tag the result.
 */
package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Pair;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.utils.Utils;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.lang.Validate;

public class RetrievePropertiesImpl
{
   /**
    * One options instance is shared by every initial call; results the server splits into pages
    * come back with a token that continueStream follows.
    */
   private static final RetrieveOptions RETRIEVE_OPTIONS = new RetrieveOptions(100);

   private final Service<?, ?>          _service;
   private final FilterSpec[]           _specs;
   private final String                 _guid;

   RetrievePropertiesImpl(String guid, Service<?, ?> service, Collection<FilterSpec> specs)
   {
      Validate.notNull(service, "service");
      Validate.notEmpty(specs, "specs");
      _service = service;
      // Copied into an array because retrievePropertiesEx takes one; an empty spec collection was
      // already rejected.
      _specs = specs.toArray(new FilterSpec[0]);
      _guid = guid;
   }

   public String getGuid()
   {
      return _guid;
   }

   public FilterSpec[] getFilterSpec()
   {
      return _specs;
   }

   public Promise<Collection<RetrieveResult>> retrieveProperties()
   {
      return Utils
            .getPropertyCollectorForService(_service).thenCompose(pcRef ->
            {
               final PropertyCollector pc = _service.createStub(pcRef);
               FuturePromise<RetrieveResult> fp = new FuturePromise<>();
               pc.retrievePropertiesEx(_specs, RETRIEVE_OPTIONS, fp);
               // The stub travels with the first page so that continuation calls go to the same
               // collector that issued the token.
               return fp.thenApply(retrieveResult -> new Pair<>(pc, retrieveResult));
            }).toStream().flatMap(
                  pair -> continueStream(pair.first(), pair.second()))
            .reduce(new LinkedList<>(), (list, next) ->
            {
               list.add(next);
               return list;
            });
   }

   /**
    * Emits the given result and keeps following its continuation token until
    * no more results are pending.
    */
   private Stream<RetrieveResult> continueStream(final PropertyCollector pc, final RetrieveResult rr)
   {
      // A null page ends the stream with nothing, and a page without a token is the last one.
      if (rr == null)
      {
         return Streams.empty();
      }
      else if (rr.token == null)
      {
         return Streams.just(rr);
      }
      FuturePromise<RetrieveResult> result = new FuturePromise<>();
      pc.continueRetrievePropertiesEx(rr.token, result);

      // The current page is emitted first, then the next page is requested and handled
      // recursively, so pages keep their server order.
      return Streams.from(
            Promises.resolve(rr),
            result.toStream().flatMap(newRr -> continueStream(pc, newRr)));
   }
}
