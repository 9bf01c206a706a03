/*
 * Base for inventory providers that read a property collector result. Subclasses supply the
 * property and object specs used to build the query, and getResult narrows the returned references
 * to the subclass's supported types. It then hands them to getResultInt together with the full
 * result, so properties of dropped objects can still be read there.
 */
package com.vmware.srm.client.infrastructure.providers;

import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class PCInventoryProvider<T extends InventoryData> {

   public abstract List<PropertyCollector.PropertySpec> getPropertySpec();

   public abstract List<PropertyCollector.ObjectSpec> getObjectSpec(Collection<ManagedObjectReference> moRefs);

   public Stream<T> getResult(PcResult pcResult, ServersView view) {

      // References whose type is not in the supported set are dropped; an empty set passes an
      // empty collection on rather than failing.
      Collection<ManagedObjectReference> moRefs = pcResult.getMoRefs()
                                                          .stream()
                                                          .filter(moref -> getSupportedMorefTypes()
                                                                                                   .contains(moref.getType()))
                                                          .collect(Collectors.toList());

      return getResultInt(pcResult, moRefs, view);

   }

   /**
    * Must not return null, since getResult calls contains on it for every returned reference.
    */
   protected abstract Set<String> getSupportedMorefTypes();

   protected abstract Stream<T> getResultInt(PcResult pcResult,
                                             Collection<ManagedObjectReference> moRefs,
                                             ServersView view);
}
