/*
 * Declares the calls made on a pluggable inventory source: property specs to query, root-folder
 * and folder-type checks, turning property collector results into InventoryData, defaults for an
 * object, filter types and a localized error message.
 */
package com.vmware.srm.client.infrastructure.inventory;

import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.List;
import java.util.Map;

public interface InventoryDelegateProvider {

   PropertyCollector.PropertySpec[] getPropertySpecs();

   boolean isRootFolder(ManagedObjectReference objectRef);

   String getRootFolderHandlerPath();

   /**
    * Takes the existing per-object map and the PcResult and completes asynchronously through a
    * Promise with a map also keyed by ManagedObjectReference.
    */
   Promise<Map<ManagedObjectReference, InventoryData>> fillInventoryDataFromPcResult(
         Map<ManagedObjectReference, InventoryData> srcSiteInventoryData,
         PcResult objectContents, ServersView srcSiteServersView);

   String getLocalizedGenericErrorMessage(Object... messageArgs);

   String getFolderMorefType();

   InventoryData getDefaultInventoryData(ManagedObjectReference objectRef);

   List<String> getFilterTypes();

}
