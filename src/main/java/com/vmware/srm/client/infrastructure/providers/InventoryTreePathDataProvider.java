/*
 * Builds the folder path from the inventory root down to a requested node and returns it as a list
 * of root folders. getInventoryTreePath runs one property collector query built from the
 * delegate's specs and wraps a failed query in a localized error. handlePcResult links each
 * returned object to its parentEntity and lets the delegate fill in the entries. getRootFolders
 * then asks the delegate's root folder handler for the top-level folders and attaches the
 * collected children to the matching root, after which the whole tree is sorted. The delegate
 * supplies the specs, filter types, default entries, root test, folder type and handler path.
 */
package com.vmware.srm.client.infrastructure.providers;

import com.vmware.srm.client.infrastructure.commonData.FolderInventoryData;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.inventory.InventoryTreePathDelegateProvider;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for fetching inventory data for the required node
 */
public class InventoryTreePathDataProvider {

   private static final Logger LOGGER = LoggerFactory.getLogger(InventoryTreePathDataProvider.class);

   private SrmRequestContext                _context;
   private InventoryTreePathDelegateProvider _delegateProvider;

   public InventoryTreePathDataProvider(SrmRequestContext context,
                                        InventoryTreePathDelegateProvider delegateProvider) {
      _context = context;
      _delegateProvider = delegateProvider;
   }

   public Promise<? extends DrDataList<FolderInventoryData>> getInventoryTreePath(
                                                                                  MoRefData requestNode) {
      // materialize lets the handler see failure as well as success, so a failed query is logged
      // and rethrown with the delegate's localized message while keeping the original cause;
      // sorting only happens on the success path.
      return getTreePath((VcServersView) _context.view(), requestNode).materialize()
               .thenCompose(promiseResult -> {
                  if (!promiseResult.isSuccessful()) {
                     RuntimeException e = new RuntimeException(_delegateProvider.getLocalizedGenericErrorMessage(requestNode),
                              promiseResult.getError());
                     LOGGER.error("Error in PC for node: {}", requestNode, e);
                     throw e;
                  } else {
                     return handlePcResult(promiseResult.getResult(), requestNode, _context);
                  }
               }).thenApply(this::sortInventoryData);
   }

   /**
    * Retrieve all child managed objects of the given node
    *
    * @param view VC view to retrieve data from
    * @param requestNode node to get data for
    * @return VC response with data for the given node
    */
   protected Promise<PcResult> getTreePath(VcServersView view, MoRefData requestNode) {
      ObjectSpecBuilder specBuilder = _delegateProvider.getSpecBuilder(requestNode);

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(_delegateProvider.getPropertySpecs(),
               new PropertyCollector.ObjectSpec[] { specBuilder.build() }, true);
      return PCUtil.retrieveProperties(view, filterSpec);
   }

   /**
    * Build the required inventory structure from the PC result
    *
    * @param pcResult PC response with required data
    * @param requestNode node for which the call was made
    * @return inventory tree structure
    */
   protected Promise<DrDataList<FolderInventoryData>> handlePcResult(PcResult pcResult,
                                                                     MoRefData requestNode,
                                                                     SrmRequestContext context) {

      // An error reported for the requested node's server aborts the whole build, even when the
      // result also carries data.
      Exception dataRetrievalEx = pcResult.getErrorForGuid(requestNode.getServerGuid());
      if (dataRetrievalEx != null) {
         RuntimeException e = new RuntimeException(_delegateProvider
                                                                    .getLocalizedGenericErrorMessage(requestNode),
                                                   dataRetrievalEx);
         LOGGER.error("Error in PC for node: {}", requestNode, e);
         throw e;
      }

      // response objects
      Map<ManagedObjectReference, InventoryData> items = new HashMap<>();
      // If several objects pass isRootFolder, the last one in iteration order is kept; if none
      // does, this stays null and the combine step below throws.
      FolderInventoryData rootFolder = null;

      // A null or empty type list keeps every returned reference; otherwise only listed types
      // become nodes, though a filtered-out parent is still created below as a placeholder when a
      // kept child points to it.
      List<String> filterTypes = _delegateProvider.getFilterTypes();
      Collection<ManagedObjectReference> objectRefs = pcResult.getMoRefs();
      
      if (!CollectionUtils.isEmpty(filterTypes)) {
         objectRefs = objectRefs
                                 .stream()
                                 .filter(item -> {
                                    return filterTypes.contains(item.getType());
                                 })
                                 .collect(Collectors.toList());
      }

      // fill items from pc result
      for (ManagedObjectReference nodeRef : objectRefs) {
         // create inventory data if needed
         InventoryData invData = items.computeIfAbsent(
                  nodeRef,
                  unused -> _delegateProvider.getDefaultInventoryData(nodeRef));

         // Entries are keyed by reference, so a parent created early through a child and later met
         // as a node itself is the same object, and the order of the PC result does not matter;
         // parents and the root are cast to FolderInventoryData, so the delegate's default data
         // for those types must be folders.
         ManagedObjectReference parent = pcResult.getProperty(
                  nodeRef,
                  "parentEntity");

         // build the tree structure
         if (_delegateProvider.isRootFolder(nodeRef)) {
            // remember the root inventory object
            rootFolder = (FolderInventoryData) invData;

         } else if (parent != null) {
            // create the parent inventory object if needed and attach the node to it
            InventoryData parentItem = items.computeIfAbsent(
                     parent,
                     unused -> _delegateProvider.getDefaultInventoryData(parent));

            ((FolderInventoryData) parentItem).addChild(invData);
         }
      }

      // The root is wrapped in an already resolved promise so its null check runs only after the
      // delegate has finished filling the entries; a missing root raises the localized error
      // instead of building a partial tree.
      return _delegateProvider.fillInventoryDataFromPcResult(items, pcResult, _context.view())
               .thenCombineCompose(
                        Promises.resolve(rootFolder),
                        (resultItems, root) -> {
                           if (root != null) {
                              return getRootFolders(context, root);
                           }

                           RuntimeException e = new RuntimeException(
                                    _delegateProvider
                                                       .getLocalizedGenericErrorMessage(requestNode));

                           LOGGER.error("Could not find root node for object: {}", requestNode, e);
                           throw e;
                        });
   }

   protected Promise<DrDataList<FolderInventoryData>>
             getRootFolders(SrmRequestContext context, FolderInventoryData rootFolder) {
      // The handler path comes from the delegate and is dispatched with no payload; its result is
      // the list of top-level folders, which carry no children of their own yet.
      Promise<? extends DrDataList<FolderInventoryData>> handlerResult = context.dispatch(
               _delegateProvider.getRootFolderHandlerPath(),
               null);

      return handlerResult.thenApply((DrDataList<FolderInventoryData> rootFolders) -> {
         // Put the already found children on their respective place in the structure.
         for (FolderInventoryData folder : rootFolders) {
            // Only the folder whose reference equals the found root receives the collected
            // children; if none matches, the built branch is dropped and the folders come back
            // without it.
            if (folder.getMoRef().equals(rootFolder.getMoRef())) {
               folder.setChildren(rootFolder.getChildren());
            }
         }
         return rootFolders;
      });
   }

   /**
    * Sorts each top-level entry's subtree in place and returns the same list, so callers see the
    * sorted order without a copy.
    */
   protected DrDataList<FolderInventoryData> sortInventoryData(DrDataList<FolderInventoryData> inventoryDatas) {
      for (InventoryData data : inventoryDatas) {
         sortInventoryData(data);
      }

      return inventoryDatas;
   }
   
   /**
    * Nodes of the same type sort by name, with null names first. For mixed types, a node of the
    * delegate's folder type or a Folder goes before one that is neither. Example: [vm
    * "b", folder "z", vm "a"] becomes [folder "z", vm "a", vm "b"].
    */
   protected void sortInventoryData(InventoryData inventoryData) {
      // Entries that are not folders, and folders whose children list is null, are leaves and end
      // the recursion.
      if (inventoryData instanceof FolderInventoryData && ((FolderInventoryData) inventoryData).getChildren() != null) {
         FolderInventoryData folderInvData = (FolderInventoryData) inventoryData;
         (folderInvData.getChildren()).sort((left, right) -> {
            if (left.getMoRef().getType().equals(right.getMoRef().getType())) {
               if (left.getName() == null) {
                  return right.getName() == null ? 0 : -1;
               }
               
               if (right.getName() == null) {
                  return 1;
               }
               
               // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
               // uppercase letters have lower code points.
               return left.getName().compareTo(right.getName());
            }
            
            boolean leftIsFolder = _delegateProvider.getFolderMorefType().equals(left.getMoRef().getType()) ||
                ManagedObjectUtil.isOfType(left.getMoRef(), Folder.class);
            boolean rightIsFolder = _delegateProvider.getFolderMorefType().equals(right.getMoRef().getType()) ||
                ManagedObjectUtil.isOfType(right.getMoRef(), Folder.class);
            
            // Two different types that are both folders, or both not folders, compare as 0 here,
            // so their names are never compared; for example the delegate's folder type and Folder
            // are treated as equal.
            return Boolean.compare(rightIsFolder, leftIsFolder);
         });
         
         for (InventoryData child : folderInvData.getChildren()) {
            sortInventoryData(child);
         }
      }
   }
}
