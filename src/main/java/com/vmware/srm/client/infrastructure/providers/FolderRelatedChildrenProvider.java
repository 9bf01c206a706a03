/*
 * Loads a folder's children as inventory data in two property collector round trips. First it
 * reads the folder's childEntity; an empty array ends with an empty list. Otherwise a single
 * filter spec combines one default object spec per child, extra object specs from every provider
 * and the property specs of all providers. Each provider then turns the shared result into items.
 * These are merged into one stream and collected into a DrDataList.
 */
package com.vmware.srm.client.infrastructure.providers;

import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.related.RelatedObjectsProvider;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DataProvider for obtaining the child items of a VC Folder.
 * It retrieves the MoRefs of the children, and after that queries the property collector
 * for them using the specs of the supplied inventory providers, merging their results.
 */
public class FolderRelatedChildrenProvider implements RelatedObjectsProvider<MoRefData, InventoryData> {
   /**
    * View used for both property collector calls and passed on to providers when they build
    * results.
    */
   private ServersView _view;
   /**
    * Every spec list and result conversion loops over this whole array in order.
    */
   private PCInventoryProvider<InventoryData>[] _providers;

   /**
    * Only null is rejected; an empty array is accepted, and then no property specs are requested
    * and the result is always empty.
    */
   public FolderRelatedChildrenProvider(ServersView view, PCInventoryProvider<InventoryData>[] providers) {
      if (providers == null) {
         throw new IllegalArgumentException("No providers provided!");
      }
      _view = view;
      _providers = providers;
   }

   @Override
   public Promise<? extends Collection<InventoryData>> getRelatedObjects(
         MoRefData source) {
      final Promise<ManagedObjectReference[]> childrenPromise = PCUtil.retrieveProperty(_view, source, "childEntity");
      return childrenPromise.thenCompose(children -> {
         // A folder with no children returns at once, skipping the second property collector call.
         if (children.length == 0) {
            return Promises.resolve(new DrDataList<InventoryData>());
         }

         PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(
            getObjectSpecs(Arrays.asList(children)),
            getFilterSpecs()
         );

         Promise<PcResult> childProvidersInfo = PCUtil.retrieveProperties(_view, filterSpec);

         return childProvidersInfo.thenCompose(pcResult -> {
            // Waits for the merged provider stream to finish and gathers all its items.
            return handle(pcResult).collect();
         }).thenApply(items -> {
            DrDataList<InventoryData> result = new DrDataList<>();
            result.addAll(items);
            return result;
         });
      });
   }

   /**
    * Each child first gets a plain spec from ObjectSpecBuilder; then each provider appends specs
    * of its own for the same MoRefs.
    */
   private Collection<PropertyCollector.ObjectSpec> getObjectSpecs(Collection<ManagedObjectReference> moRefs) {
      Collection<PropertyCollector.ObjectSpec> objSpecs = moRefs.stream()
         .map(moref -> new ObjectSpecBuilder(moref).build())
         .collect(Collectors.toList());
      for (PCInventoryProvider<InventoryData> provider : _providers) {
         objSpecs.addAll(provider.getObjectSpec(moRefs));
      }
      return objSpecs;
   }

   /**
    * Concatenates all providers' property specs in provider order into the array that
    * createFilterSpec takes.
    */
   private PropertyCollector.PropertySpec[] getFilterSpecs() {
      List<PropertyCollector.PropertySpec> propertySpecs = new ArrayList<PropertyCollector.PropertySpec>();
      for (PCInventoryProvider<InventoryData> provider : _providers) {
         propertySpecs.addAll(provider.getPropertySpec());
      }
      return propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]);
   }

   /**
    * Starts from an empty stream and merges in each provider's result, so one provider returning
    * nothing leaves the others' items intact.
    */
   private Stream<? extends InventoryData> handle(PcResult pcResult) {
      Stream<InventoryData> data = Streams.empty();
      for (PCInventoryProvider<InventoryData> provider : _providers) {
         data = data.merge(provider.getResult(pcResult, _view));
      }
      return data;
   }
}
