package com.vmware.srm.client.infrastructure.requestHandlers.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.requestHandlers.context.impl.RequestContextImpl;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.FilterData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.PageData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.SortData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.SortOrder;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.SitePairRequestProcessor;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.SitePairRequestProcessor.ModeVisitor;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.SitePairRequestProcessor.SitePairRequestData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the context of a request from its parameters. The site-pair mode and GUIDs read by
 * SitePairRequestProcessor pick the servers: ALL an SRM and an HMS server, SRM or HMS one of them,
 * each with its pair setup, ROBO an HMS server alone, FREE none. A server is found by its GUID and
 * its pair setup by the pair server GUID and the pair vCenter GUID, when given; no match leaves
 * the pair setup null. The parameters named after the getters of FilterData, SortData and
 * PageData give that data.
 */
class ContextHelper {

   /**
    * Runs the handler of a path in the given context.
    */
   interface Dispatcher {
      Promise<? extends DrData> dispatch(String path, DrData input, RequestContextImpl context);
   }

   private static final String FILTER_PROPERTY = "filterProperty";
   private static final String FILTER_VALUE = "filterValue";
   private static final String SORT_PROPERTY = "sortProperty";
   private static final String SORT_ORDER = "sortOrder";
   private static final String START_INDEX = "startIndex";
   private static final String PAGE_SIZE = "pageSize";

   private final SitePairRequestProcessor _processor = new SitePairRequestProcessor();

   /**
    * A missing or unknown mode, or a server that cannot be found, rejects.
    */
   Promise<RequestContextImpl> create(Topology topology, ExtensionServersView view,
         HttpServletRequest request, Dispatcher dispatcher) {
      Builder builder = new Builder(topology, view, dispatcher,
            FspData.read(request, FILTER_PROPERTY, FILTER_VALUE),
            FspData.read(request, SORT_PROPERTY, SORT_ORDER),
            FspData.read(request, START_INDEX, PAGE_SIZE));
      return Promises.from(() -> _processor.process(request)).thenCompose(data -> {
         data.mode.accept(builder, data);
         return builder._result;
      });
   }

   /**
    * The first pair setup that matches the GUIDs given, or null.
    */
   private static <S extends PairSetup<?>> Promise<S> findPair(Stream<S> pairs,
         String pairServerGuid, String pairVcGuid) {
      return pairs
            .filter(ps -> matches(pairServerGuid, ps.pairServerGuid())
                  && matches(pairVcGuid, ps.pairVcGuid()))
            .reduce(null, (found, ps) -> found != null ? found : ps);
   }

   private static boolean matches(String guid, String actual) {
      return guid == null || guid.equals(actual);
   }

   private static final class Builder implements ModeVisitor {
      private final Topology _topology;
      private final ExtensionServersView _view;
      private final Dispatcher _dispatcher;
      private final FilterData _filterData;
      private final SortData _sortData;
      private final PageData _pageData;
      private Promise<RequestContextImpl> _result;

      Builder(Topology topology, ExtensionServersView view, Dispatcher dispatcher,
            FilterData filterData, SortData sortData, PageData pageData) {
         _topology = topology;
         _view = view;
         _dispatcher = dispatcher;
         _filterData = filterData;
         _sortData = sortData;
         _pageData = pageData;
      }

      /**
       * One constructor per mode; dispatch runs the handler of the path in this context.
       */
      private final class Context extends RequestContextImpl {
         Context(SrmServer srm, SrmPairSetup srmPairSetup, HmsServer hms,
               HmsPairSetup hmsPairSetup) {
            super(_topology, _view, srm, srmPairSetup, hms, hmsPairSetup, _filterData, _sortData,
                  _pageData);
         }

         Context(SrmServer srm, SrmPairSetup srmPairSetup) {
            super(_topology, _view, srm, srmPairSetup, _filterData, _sortData, _pageData);
         }

         Context(HmsServer hms, HmsPairSetup hmsPairSetup) {
            super(_topology, _view, hms, hmsPairSetup, _filterData, _sortData, _pageData);
         }

         Context(HmsServer hms) {
            super(_topology, _view, hms, _filterData, _sortData, _pageData);
         }

         Context() {
            super(_topology, _view, _filterData, _sortData, _pageData);
         }

         @SuppressWarnings("unchecked")
         @Override
         public <T extends DrData> Promise<T> dispatch(String eventName, DrData data) {
            return (Promise<T>) _dispatcher.dispatch(eventName, data, this);
         }
      }

      private Promise<SrmServer> getSrm(SitePairRequestData data) {
         return ((SrmServersView) _view).getSrmBy(data.srmGuid);
      }

      private Promise<HmsServer> getHms(SitePairRequestData data) {
         return ((HmsServersView) _view).getHmsBy(data.hmsGuid);
      }

      @Override
      public void visitAll(SitePairRequestData data) {
         _result = getSrm(data).thenCompose(srm ->
               findPair(srm.getPairs(), data.pairSrmGuid, data.pairVcGuid).thenCompose(srmPair ->
               getHms(data).thenCompose(hms ->
               findPair(hms.getPairs(), data.pairHmsGuid, data.pairVcGuid).thenApply(hmsPair ->
               new Context(srm, srmPair, hms, hmsPair)))));
      }

      @Override
      public void visitSrm(SitePairRequestData data) {
         _result = getSrm(data).thenCompose(srm ->
               findPair(srm.getPairs(), data.pairSrmGuid, data.pairVcGuid)
                     .thenApply(srmPair -> new Context(srm, srmPair)));
      }

      @Override
      public void visitHms(SitePairRequestData data) {
         _result = getHms(data).thenCompose(hms ->
               findPair(hms.getPairs(), data.pairHmsGuid, data.pairVcGuid)
                     .thenApply(hmsPair -> new Context(hms, hmsPair)));
      }

      @Override
      public void visitHmsRobo(SitePairRequestData data) {
         _result = getHms(data).thenApply(hms -> new Context(hms));
      }

      @Override
      public void visitFree(SitePairRequestData data) {
         _result = Promises.resolve(new Context());
      }
   }

   /**
    * Filter, sort or page data: the request parameters named after the getters. The values are
    * parsed when read, so a malformed one fails the handler's answer, not the context.
    */
   private static final class FspData implements FilterData, SortData, PageData {
      private final Map<String, String> _params = new HashMap<>();

      /**
       * Null when the request has none of the parameters.
       */
      static FspData read(HttpServletRequest request, String... names) {
         FspData data = new FspData();
         for (String name : names) {
            String value = request.getParameter(name);
            if (value != null) {
               data._params.put(name, value);
            }
         }
         return data._params.isEmpty() ? null : data;
      }

      @Override
      public String getFilterProperty() {
         return _params.get(FILTER_PROPERTY);
      }

      @Override
      public String getFilterValue() {
         return _params.get(FILTER_VALUE);
      }

      @Override
      public String getSortProperty() {
         return _params.get(SORT_PROPERTY);
      }

      @Override
      public SortOrder getSortOrder() {
         return SortOrder.valueOf(_params.getOrDefault(SORT_ORDER, SortOrder.Ascending.name()));
      }

      @Override
      public long getStartIndex() {
         return Long.parseLong(_params.getOrDefault(START_INDEX, "0"));
      }

      @Override
      public int getPageSize() {
         return Integer.parseInt(
               _params.getOrDefault(PAGE_SIZE, String.valueOf(Integer.MAX_VALUE)));
      }
   }
}
