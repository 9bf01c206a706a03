package com.vmware.srm.client.infrastructure.requestHandlers.datasource.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FilterSortPageContext;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.DrPagedResponse;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.FilterData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.PageData;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.SortData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Runs a handler that answers a list and applies the context's filter, sort and page data to the
 * answer: it keeps the items whose property reads as text containing the filter value (case
 * ignored), sorts them by a property (nulls first) in the sort order, and answers the page with the
 * number of items kept. A wrong request (an answer that is no list, an unknown property, a bad
 * order or page) fails with an IllegalArgumentException, which the UI gets as a fault.
 */
public class FilterSortPageResponseProcessor<T extends DrRequestContext<?> & FilterSortPageContext>
      implements DrRequestHandler<T> {

   private static final class PagedResponse implements DrPagedResponse<DrData> {
      private final DrDataList<DrData> _dataList;
      private final long _totalRecords;

      PagedResponse(DrDataList<DrData> dataList, long totalRecords) {
         _dataList = dataList;
         _totalRecords = totalRecords;
      }

      @Override
      public DrDataList<DrData> getDataList() {
         return _dataList;
      }

      @Override
      public long getTotalRecords() {
         return _totalRecords;
      }
   }

   private final DrRequestHandler<T> _handler;

   /**
    * The handler takes the kind of context that the dispatcher made for it.
    */
   @SuppressWarnings("unchecked")
   public FilterSortPageResponseProcessor(DrRequestHandler<?> handler) {
      _handler = (DrRequestHandler<T>) handler;
   }

   @Override
   public Promise<? extends DrData> handle(DrData data, T context) {
      return _handler.handle(data, context).thenApply(result -> process(result, context));
   }

   @SuppressWarnings("unchecked")
   private DrPagedResponse<DrData> process(DrData result, T context) {
      Validate.isTrue(result instanceof List, "The answer of " + _handler.getHandlerName()
            + " is no list.");
      Stream<DrData> items = ((List<DrData>) result).stream();

      FilterData filter = context.getFilterData();
      if (filter != null) {
         items = items.filter(item -> StringUtils.containsIgnoreCase(
               String.valueOf(getProperty(item, filter.getFilterProperty())),
               filter.getFilterValue()));
      }

      SortData sort = context.getSortData();
      if (sort != null) {
         Comparator<DrData> byProperty = Comparator.comparing(
               item -> (Comparable<Object>) getProperty(item, sort.getSortProperty()),
               Comparator.nullsFirst(Comparator.naturalOrder()));
         items = items.sorted(sort.getSortOrder().apply(byProperty));
      }

      List<DrData> all = items.collect(Collectors.toList());
      PageData page = context.getPageData();
      List<DrData> shown = page == null ? all : all.stream()
            .skip(page.getStartIndex())
            .limit(page.getPageSize())
            .collect(Collectors.toList());
      return new PagedResponse(new DrDataList<>(shown), all.size());
   }

   private static Object getProperty(Object item, String property) {
      try {
         return PropertyUtils.getProperty(item, property);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("No readable property '" + property + "'.", e);
      }
   }
}
