/*
 * Builds the whole inventory tree for one root in a fixed chain. The delegate's root folder
 * handler is dispatched first, and only the first folder it returns becomes the root. One property
 * collector request, shaped by the delegate's spec builder and property specs, fetches the tree.
 * handlePcResult links each returned object to its parent through a map of placeholder nodes and
 * lets the delegate fill in the data. The root's children are then sorted recursively and the root
 * is wrapped in a one-element list. Failures of the root lookup or the property collector step are
 * rejected with the delegate's localized message.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider for constructing the full inventory tree, starting from the root folder
 * returned by the delegate's root folder handler.
 */
public class FullInventoryDataProvider {

   /**
    * Log output from this class is written under the InventoryTreePathDataProvider logger name.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(InventoryTreePathDataProvider.class);

   private SrmRequestContext _context;
   /**
    * Supplies every type-specific choice: root handler path, specs, filter types, default nodes,
    * folder type and error messages.
    */
   private InventoryTreePathDelegateProvider _delegateProvider;

   /**
    * Construct the provider for the InventoryTree. The delegate allows small modifications to how
    * the retrieval of data happens for different types of inventories.
    *
    * @param context used for SRM requests
    * @param delegateProvider custom delegate
    */
   public FullInventoryDataProvider(SrmRequestContext context, InventoryTreePathDelegateProvider delegateProvider) {
      _context = context;
      _delegateProvider = delegateProvider;
   }


   /**
    * Retrieves the full inventory data structure, starting from the root folder.
    *
    * @return the full inventory tree structure starting from the root folder.
    */
   public Promise<DrDataList<InventoryData>> getInventory() {
      Promise<DrDataList<FolderInventoryData>> rootFolders = getRootFolders(_context);

      // materialize() exposes a failed root lookup so it can be wrapped with the localized generic
      // message instead of propagating raw.
      return rootFolders.materialize().thenCompose(rootFoldersResult -> {
         if (!rootFoldersResult.isSuccessful()) {
            RuntimeException e = new RuntimeException(_delegateProvider.getLocalizedGenericErrorMessage(), rootFoldersResult.getError());
            LOGGER.error("Error for the root node", e);
            return Promises.reject(e);
         }

         // Only the first root folder is used, so the handler must return at least one.
         final FolderInventoryData rootNode = rootFoldersResult.getResult().get(0);
         MoRefData rootNodeRef;
         // For a root folder the request is sent with type "DrFolder" but the same value and
         // server guid; otherwise the MoRef is used unchanged.
         if (_delegateProvider.isRootFolder(rootNode.getMoRef())) {
            rootNodeRef = new MoRefData("DrFolder", rootNode.getMoRef().getValue(), rootNode.getMoRef().getServerGuid());
         } else {
            rootNodeRef = rootNode.getMoRef();
         }

         // The context's view must be a VcServersView for this cast to hold.
         return getTreePath((VcServersView) _context.view(), rootNodeRef).materialize().thenCompose(promiseResult -> {
            if (!promiseResult.isSuccessful()) {
               RuntimeException e = new RuntimeException(_delegateProvider.getLocalizedGenericErrorMessage(rootNode), promiseResult.getError());
               LOGGER.error("Error in PC for node: {}", rootNode, e);
               return Promises.reject(e);
            }
            return handlePcResult(promiseResult.getResult(), rootNodeRef, rootNode);
         });
      }).thenApply(this::sortInventoryData).thenApply(rootNode -> new DrDataList<InventoryData>(Collections.singletonList(rootNode)));
   }

   /**
    * The request covers one object spec, built from the delegate's spec builder for the requested
    * node.
    */
   protected Promise<PcResult> getTreePath(VcServersView view, MoRefData requestNode) {
      final ObjectSpecBuilder specBuilder = _delegateProvider.getSpecBuilder(requestNode);

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
         _delegateProvider.getPropertySpecs(),
         new PropertyCollector.ObjectSpec[]{specBuilder.build()},
         true
      );

      return PCUtil.retrieveProperties(view, filterSpec);
   }

   /**
    * An error recorded for the requested node's server guid aborts the whole tree by throwing.
    */
   protected Promise<FolderInventoryData> handlePcResult(PcResult pcResult, MoRefData requestNode, FolderInventoryData rootNode) {
      Exception dataRetrievalEx = pcResult.getErrorForGuid(requestNode.getServerGuid());
      if (dataRetrievalEx != null) {
         RuntimeException e = new RuntimeException(_delegateProvider.getLocalizedGenericErrorMessage(requestNode), dataRetrievalEx);
         LOGGER.error("Error in PC for node: {}", requestNode, e);
         throw e;
      }

      Map<ManagedObjectReference, InventoryData> items = new HashMap<>();

      List<String> filterTypes = _delegateProvider.getFilterTypes();
      Collection<ManagedObjectReference> objectRefs = pcResult.getMoRefs();
      // A null or empty filter type list keeps every returned MoRef; otherwise only MoRefs whose
      // type is in the list are kept.
      if (!CollectionUtils.isEmpty(filterTypes)) {
         objectRefs = objectRefs.stream().filter(item -> filterTypes.contains(item.getType())).collect(Collectors.toList());
      }

      // computeIfAbsent makes result order irrelevant. With vm1 (parent f1) before f1 (parent
      // root), vm1 creates the f1 placeholder and joins it, and f1 then reuses that node when it
      // is attached to the root.
      for (ManagedObjectReference nodeRef : objectRefs) {
         InventoryData invData = items.computeIfAbsent(nodeRef, p -> _delegateProvider.getDefaultInventoryData(nodeRef));
         ManagedObjectReference parent = pcResult.getProperty(nodeRef, "parentEntity");

         // Root folders never become a child. Only the one matching the returned root hands its
         // children to rootNode, so the root entry must be a FolderInventoryData.
         if (_delegateProvider.isRootFolder(nodeRef)) {
            FolderInventoryData folder = (FolderInventoryData) invData;
            if (folder.getMoRef().equals(rootNode.getMoRef())) {
               // Copy the children collected for the root folder onto the returned root node.
               rootNode.setChildren(folder.getChildren());
            }
            continue;
         }

         // A parent gets a placeholder even if its type was filtered out; the delegate's default
         // data for any parent must be a FolderInventoryData.
         if (parent != null) {
            InventoryData parentItem = items.computeIfAbsent(parent, p -> _delegateProvider.getDefaultInventoryData(parent));
            ((FolderInventoryData) parentItem).addChild(invData);
         }
      }

      // The delegate fills data into every collected node; its own result is discarded and
      // rootNode, already linked to those nodes, is returned.
      return _delegateProvider.fillInventoryDataFromPcResult(items, pcResult, _context.view()).thenApply(resultItems -> rootNode);
   }

   protected Promise<DrDataList<FolderInventoryData>> getRootFolders(SrmRequestContext context) {
      // The root handler is dispatched with a null argument; the path comes from the delegate.
      return context.dispatch(_delegateProvider.getRootFolderHandlerPath(), null);
   }

   /**
    * Same-type children sort by name with null names first; children of different types put
    * folders (the delegate's folder type or Folder) first. For [vm "b", folder "z", vm "a"] this
    * gives folder "z", vm "a", vm "b".
    */
   protected InventoryData sortInventoryData(InventoryData inventoryData) {
      if (inventoryData instanceof FolderInventoryData && (((FolderInventoryData) inventoryData).getChildren() != null)) {
         FolderInventoryData folderInvData = (FolderInventoryData) inventoryData;
         folderInvData.getChildren().sort((left, right) -> {
            if (left.getMoRef().getType().equals(right.getMoRef().getType())) {
               if (left.getName() == null) {
                  return right.getName() == null ? 0 : -1;
               }
               if (right.getName() == null) {
                  return 1;
               }
               return left.getName().compareTo(right.getName());
            }
            boolean leftIsFolder = _delegateProvider.getFolderMorefType().equals(left.getMoRef().getType()) ||
               ManagedObjectUtil.isOfType(left.getMoRef(), Folder.class);
            boolean rightIsFolder = _delegateProvider.getFolderMorefType().equals(right.getMoRef().getType()) ||
               ManagedObjectUtil.isOfType(right.getMoRef(), Folder.class);
            // Two different non-folder types, or two different folder types, compare equal, so
            // List.sort's stable order keeps them as they were.
            return Boolean.compare(rightIsFolder, leftIsFolder);
         });
         // Recurses so every nested folder's children are ordered the same way.
         for (InventoryData child : folderInvData.getChildren()) {
            sortInventoryData(child);
         }
         return inventoryData;
      }
      return inventoryData;
   }
}
