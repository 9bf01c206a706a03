/*
 * Holds the data for one request (topology, view, SRM and HMS server and pair-setup data,
 * filter/sort/page data) and exposes it through inner context objects, each implementing one of
 * the context interfaces. The inner classes are non-static, so they read these final outer fields
 * directly and forward dispatch to the outer abstract dispatch, which a subclass supplies. The
 * constructor chosen decides which SRM and HMS contexts exist. asSrmContext and asHmsContext throw
 * ContextNotAvailable when theirs is null, while the free context exists under every constructor.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.context.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FilterSortPageContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.context.GetTopology;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.FilterData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.PageData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.SortData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * The implementation of DrRequestContext, SrmRequestContext & HmsRequestContext.
 *
 */
public abstract class RequestContextImpl {
   /**
    * Returned by every context's get().
    */
   private final Topology _topology;
   /**
    * Stored as ExtensionServersView but handed out by view() cast to whatever view type the
    * calling context declares.
    */
   private final ExtensionServersView _view;
   /**
    * SRM server and pair setup, both null under the constructors that take no SRM arguments.
    */
   private final SrmServer _srm;
   private final SrmPairSetup _srmPairSetup;
   /**
    * HMS server and pair setup; the constructor taking only an HMS server sets _hms but leaves
    * _hmsPairSetup null.
    */
   private final HmsServer _hms;
   private final HmsPairSetup _hmsPairSetup;
   /**
    * Shared by all contexts of this instance and returned unchanged by Impl's getters.
    */
   private final FilterData _filterData;
   private final SortData _sortData;
   private final PageData _pageData;

   //
   // Context instances:
   //
   private final _SrmContext _srmContext;
   /**
    * Each of these is null unless its constructor supplied that server's data; asSrmContext and
    * asHmsContext check for this before returning them.
    */
   private final _HmsContext _hmsContext;

   // Impl base classes:
   //

   abstract class Impl<T extends ServersView> implements GetTopology, FilterSortPageContext {
      /**
       * Impl does not implement DrRequestContext itself; this public method and dispatch satisfy
       * it for the concrete context classes that do. The cast is unchecked: T erases to
       * ServersView, so a view of the wrong subtype fails with ClassCastException where the caller
       * uses the result, not here.
       */
      @SuppressWarnings("unchecked")
      public T view() {
         return (T) _view;
      }

      /**
       * Every context of this instance routes through the one outer dispatch, so sending behaviour
       * is defined once by the subclass.
       */
      public <P extends DrData> Promise<P> dispatch(String eventName, DrData data) {
         return RequestContextImpl.this.dispatch(eventName, data);
      }

      @Override
      public FilterData getFilterData() {
         return _filterData;
      }

      @Override
      public SortData getSortData() {
         return _sortData;
      }

      @Override
      public PageData getPageData() {
         return _pageData;
      }

      /**
       * Implements GetTopology, so handlers can reach the topology from any context.
       */
      @Override
      public Topology get() {
         return _topology;
      }

   }

   /**
    * Adds extServer and pairSetup, the methods ExtRequestContext requires, with the server,
    * pair-setup and view types fixed by each subclass.
    */
   abstract class DrImpl<
                         T extends ExtensionServer<?>,
                         S extends PairSetup<T>,
                         V extends ExtensionServersView
                        >
   extends Impl<V> {

      abstract
      public T extServer();

      abstract
      public S pairSetup();
   }

   //
   // DrRequestContext implementations:
   //

   private final
   class _SrmContext
   extends DrImpl<SrmServer, SrmPairSetup, SrmServersView>
   implements SrmRequestContextWithFSP
   {
      /**
       * _SrmContext is built only by constructors that take SRM arguments, so this returns
       * whatever the caller passed there.
       */
      @Override
      public SrmServer extServer() { return _srm; }

      @Override
      public SrmPairSetup pairSetup() { return _srmPairSetup; }
   }

   private final
   class _HmsContext
   extends DrImpl<HmsServer, HmsPairSetup, HmsServersView>
   implements HmsRequestContextWithFSP
   {
      /**
       * _HmsContext is built only by constructors that take both HMS arguments, so this returns
       * what the caller passed there.
       */
      @Override
      public HmsServer extServer() { return _hms; }

      @Override
      public HmsPairSetup pairSetup() { return _hmsPairSetup; }
   }

   /**
    * Needs no body: view, dispatch and the filter/sort/page getters all come from Impl, with view
    * typed as ServersView.
    */
   private final
   class _FreeContext
   extends Impl<ServersView>
   implements FreeRequestContextWithFSP
   {

   }

   /**
    * Set by a field initializer rather than in a constructor, so it exists under every
    * constructor, unlike the SRM and HMS contexts.
    */
   private final _FreeContext _freeContext = new _FreeContext();

   /** Constructor used when both SRM and HMS exist. */
   public RequestContextImpl(
         Topology topology,
         ExtensionServersView view,
         //
         SrmServer srm,
         SrmPairSetup srmPairSetup,
         //
         HmsServer hms,
         HmsPairSetup hmsPairSetup,
         //
         FilterData filterData,
         SortData sortData,
         PageData pageData
   )
   {
      _topology = topology;
      _view = view;
      _srm = srm;
      _srmPairSetup = srmPairSetup;
      _hms = hms;
      _hmsPairSetup = hmsPairSetup;
      _filterData = filterData;
      _sortData = sortData ;
      _pageData = pageData;

      // Both contexts exist here, so asSrmContext and asHmsContext both succeed.
      _srmContext = new _SrmContext();
      _hmsContext = new _HmsContext();
   }

   /** Constructor used when only SRM exists. */
   public RequestContextImpl(
         Topology topology,
         ExtensionServersView view,
         //
         SrmServer srm,
         SrmPairSetup srmPairSetup,
         //
         FilterData filterData,
         SortData sortData,
         PageData pageData
   )
   {
      _topology = topology;
      _view = view;
      _srm = srm;
      _srmPairSetup = srmPairSetup;
      // With no HMS data, _hmsContext stays null and asHmsContext throws.
      _hms = null;
      _hmsPairSetup = null;

      _filterData = filterData;
      _sortData = sortData ;
      _pageData = pageData;

      _srmContext = new _SrmContext();
      _hmsContext = null;
   }

   /** Constructor used when only HMS exists. */
   public RequestContextImpl(
         Topology topology,
         ExtensionServersView view,
         //
         HmsServer hms,
         HmsPairSetup hmsPairSetup,
         //
         FilterData filterData,
         SortData sortData,
         PageData pageData
   )
   {
      _topology = topology;
      _view = view;
      _srm = null;
      _srmPairSetup = null;
      _hms = hms;
      _hmsPairSetup = hmsPairSetup;

      _filterData = filterData;
      _sortData = sortData ;
      _pageData = pageData;

      // With no SRM data, _srmContext stays null and asSrmContext throws.
      _srmContext = null;
      _hmsContext = new _HmsContext();
   }

   /** Constructor used when only an HMS server is known; no SRM/HMS context is created. */
   public RequestContextImpl(
         Topology topology,
         ExtensionServersView view,
         //
         HmsServer hms,
         //
         FilterData filterData,
         SortData sortData,
         PageData pageData
   )
   {
      _topology = topology;
      _view = view;
      _srm = null;
      _srmPairSetup = null;
      _hms = hms;
      // No pair setup is given, so no HMS context is built below and asHmsContext throws even
      // though _hms is stored.
      _hmsPairSetup = null;

      _filterData = filterData;
      _sortData = sortData ;
      _pageData = pageData;

      _srmContext = null;
      _hmsContext = null;
   }

   /** Constructor used when no SRM/HMS exists. */
   public RequestContextImpl(
         Topology topology,
         ExtensionServersView view,
         //
         FilterData filterData,
         SortData sortData,
         PageData pageData
   )
   {
      _topology = topology;
      _view = view;
      _srm = null;
      _srmPairSetup = null;
      _hms = null;
      _hmsPairSetup = null;

      _filterData = filterData;
      _sortData = sortData ;
      _pageData = pageData;

      // Only the free context is available from this instance.
      _srmContext = null;
      _hmsContext = null;
   }

   /** Gets the SRM DrRequestContext view or throws ContextNotAvailable. */
   public SrmRequestContextWithFSP asSrmContext() {
      // For example, an instance built with only HMS data reaches this branch and throws
      // ContextNotAvailable with the SRM message.
      if (_srmContext == null) {
         throw new DrRequestContext.ContextNotAvailable("SRM context is not available.");
      }
      return _srmContext;
   }

   /** Gets the HMS DrRequestContext view or throws ContextNotAvailable. */
   public HmsRequestContextWithFSP asHmsContext() {
      if (_hmsContext == null) {
         throw new DrRequestContext.ContextNotAvailable("HMS context is not available.");
      }
      return _hmsContext;
   }

   /** Gets the free DrRequestContext view. */
   public FreeRequestContextWithFSP asFreeContext() {
      // Never throws, since _freeContext is set under every constructor.
      return _freeContext;
   }

   /** Implementation specific. */
   abstract public <T extends DrData> Promise<T> dispatch(String eventName, DrData data);

}
