/*
 * Property collector provider for "DrFolder" objects. It adds no object specs of its own, requests
 * only their name, and turns each given MoRef into a FolderInventoryData holding the MoRef and
 * that name.
 */
package com.vmware.srm.client.infrastructure.providers;

import com.vmware.srm.client.infrastructure.commonData.FolderInventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InventoryFoldersProvider extends PCInventoryProvider<FolderInventoryData> {

   @Override
   protected Set<String> getSupportedMorefTypes() {
      // "DrFolder" is the only MoRef type this provider declares as supported.
      return new HashSet<String>(Collections.singletonList("DrFolder"));
   }

   @Override
   public List<PropertyCollector.ObjectSpec> getObjectSpec(Collection<ManagedObjectReference> moRefs) {
      // No extra object specs: results rely on the object specs the caller already built for the
      // MoRefs.
      return Collections.emptyList();
   }

   @Override
   public List<PropertyCollector.PropertySpec> getPropertySpec() {
      return Collections.singletonList(PCUtil.createPropertySpec("DrFolder", "name"));
   }

   @Override
   protected Stream<FolderInventoryData> getResultInt(PcResult pcResult, Collection<ManagedObjectReference> moRefs, ServersView view) {
      // A missing result or an empty MoRef collection yields an empty stream rather than items
      // with no names.
      if (pcResult == null || moRefs.isEmpty()) {
         return Streams.empty();
      }

      List<FolderInventoryData> result = new ArrayList<>();
      for (ManagedObjectReference ref : moRefs) {
         FolderInventoryData folderData = new FolderInventoryData();
         folderData.setMoRef(new MoRefData(ref));
         // The name comes from the "name" property requested in getPropertySpec for this MoRef.
         folderData.setName(pcResult.getProperty(ref, "name"));
         result.add(folderData);
      }

      return Streams.from(result);
   }
}
