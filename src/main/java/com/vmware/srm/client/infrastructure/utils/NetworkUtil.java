/*
 * Answers asynchronously whether distributed portgroups are uplink portgroups (by tag) or
 * NSX-backed (by backing type), using property-collector reads that return promises. The
 * single-reference methods reuse the shared logic: uplink checks all end in the tag-array test,
 * and isNsxBacked wraps its reference in a one-element set for areNsxBacked. The NSX check first
 * reads the vCenter VMODL version and only queries backing types when that version is compatible
 * with 7.0.
 */
package com.vmware.srm.client.infrastructure.utils;

import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.vmomi.version.VersionUtils;
import com.vmware.vim.binding.vim.Tag;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.version.v7_0;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.vim.dvs.DISTRIBUTED_VIRTUAL_PORTGROUP;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

public class NetworkUtil {
   /**
    * Matched against each tag's key by exact, case-sensitive string equality.
    */
   public static final String UPLINK_PG_TAG = "SYSTEM/DVS.UPLINKPG";


   public static Promise<Boolean> isUplinkPortgroup(ManagedObjectReference dvPgRef, ServersView view) {
      Promise<Tag[]> tagsPromise = PCUtil.retrieveProperty(view, dvPgRef, "tag");
      return tagsPromise.thenApply(NetworkUtil::isUplinkPortgroup);
   }

   /**
    * A null set fails Validate.notNull with an IllegalArgumentException. A result with no
    * references, or where no tag array holds the key, resolves to false, and anyMatch stops at the
    * first uplink found.
    */
   public static Promise<Boolean> hasUplinkPortgroup(Set<ManagedObjectReference> dvPgRefs, ServersView view) {
      Validate.notNull(dvPgRefs);
      Promise<PcResult> tagsPromise =
            PCUtil.retrieveProperties(view, dvPgRefs, "tag");

      return tagsPromise.thenApply(pcResult -> pcResult.getMoRefs().stream()
            .map(moRef -> (Tag[]) pcResult.tryGetProperty(moRef, "tag"))
            .anyMatch(NetworkUtil::isUplinkPortgroup));
   }

   /**
    * A null or empty tag array gives false without streaming.
    */
   public static boolean isUplinkPortgroup(Tag[] tags) {
      return ArrayUtils.isNotEmpty(tags) && Arrays.stream(tags).anyMatch(tag -> UPLINK_PG_TAG.equals(tag.key));
   }

   public static Promise<Map<ManagedObjectReference, Boolean>> areNsxBacked(Set<ManagedObjectReference> dvPgRefs,
         ServersView view) {
      if (CollectionUtils.isEmpty(dvPgRefs)) {
         return Promises.resolve(Collections.emptyMap());
      }

      // References of any other type are dropped here, so they never appear as keys in the
      // returned map.
      final Set<ManagedObjectReference> filteredDvPgRefs = dvPgRefs.stream()
            .filter(moRef -> "DistributedVirtualPortgroup".equals(moRef.getType()))
            .collect(Collectors.toSet());
      if (filteredDvPgRefs.isEmpty()) {
         return Promises.resolve(Collections.emptyMap());
      }

      // The version is read only for the server of whichever filtered reference the set yields
      // first, and that one decision is applied to every reference in the set.
      return TopologyUtil.getVcVersion(view, filteredDvPgRefs.iterator().next().getServerGuid())
            .thenCompose(vmodlVersion -> {
               // Before 7.0 compatibility, every reference maps to false without reading backing
               // types.
               if (!VersionUtils.isCompatible(vmodlVersion, VersionUtils.getVcVmodlVersion(v7_0.class))) {
                  return Promises.resolve(filteredDvPgRefs.stream()
                        .collect(Collectors.toMap(Function.identity(), dvPgRef -> false)));
               }

               // A missing or non-NSX backing value makes the comparison false for that reference,
               // so each filtered reference gets an entry.
               return PCUtil.retrieveProperties(view, filteredDvPgRefs, DISTRIBUTED_VIRTUAL_PORTGROUP.CONFIG_.BACKING_TYPE)
                     .thenApply(pcResult -> filteredDvPgRefs.stream()
                           .collect(Collectors.toMap(Function.identity(),
                                 dvPgRef -> DistributedVirtualPortgroup.BackingType.nsx.toString().equals(pcResult.tryGetProperty(dvPgRef, DISTRIBUTED_VIRTUAL_PORTGROUP.CONFIG_.BACKING_TYPE)))));
            });
   }

   public static Promise<Boolean> isNsxBacked(ManagedObjectReference dvPgRef, ServersView view) {
      if (dvPgRef == null) {
         return Promises.resolve(false);
      }

      // A reference of a non-portgroup type is filtered out, so containsKey fails and the answer
      // is false rather than a null unboxing.
      return areNsxBacked(Collections.singleton(dvPgRef), view)
            .thenApply(res -> res.containsKey(dvPgRef) && res.get(dvPgRef));
   }
}
