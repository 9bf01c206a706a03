package com.vmware.srm.client.topology.impl.core.mxn.nodes.utils;

import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;

/**
 * Reads lookup service registrations.
 */
public final class LsppHelper {

   /** The attribute of SRM and HMS registrations that names the GUID of their vCenter. */
   private static final String VC_GUID = "vcGuid";

   /**
    * {vCenter GUID, SRM GUID}, or null when it is no SRM registration with a vCenter GUID.
    */
   public static String[] extractVcAndSrmGuid(LsppService srmReg) {
      return extract(srmReg, Types.LsppType.Srm);
   }

   /**
    * {vCenter GUID, HMS GUID}, or null when it is no HMS registration with a vCenter GUID.
    */
   public static String[] extractVcAndHmsGuid(LsppService hmsReg) {
      return extract(hmsReg, Types.LsppType.Hms);
   }

   /**
    * The first vmomi endpoint of the type, or null.
    */
   public static LsppServiceEndpoint getVmomiEndpoint(LsppService reg, String endpointType) {
      return reg.getEndpoints().stream()
            .filter(e -> "vmomi".equals(e.protocol) && endpointType.equals(e.type))
            .findFirst()
            .orElse(null);
   }

   private static String[] extract(LsppService reg, Types.LsppType type) {
      String vcGuid = reg.getAttributes().get(VC_GUID);
      return reg.getServiceType() != type || vcGuid == null ? null : new String[] {vcGuid, reg.getId()};
   }

   private LsppHelper() {
   }
}
