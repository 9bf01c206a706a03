/*
 * Finds the endpoint of a registered service that matches a given protocol and type; WEBSSO is a
 * predefined endpoint type to search for.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import org.apache.commons.lang.Validate;

public class LsppUtils {
   public static final ServiceRegistration.EndpointType WEBSSO =
         new ServiceRegistration.EndpointType("http", "com.vmware.cis.cs.identity.websso");

   /**
    * Scans the endpoints in order and returns the first whose protocol and type both equal those
    * of endpointType, or null if none does, so callers must check for null; a null argument makes
    * Validate throw IllegalArgumentException.
    */
   public static LsppServiceEndpoint getEndpoint(
         LsppService serviceReg,
         ServiceRegistration.EndpointType endpointType) {
      Validate.notNull(serviceReg, "service registration");
      Validate.notNull(endpointType, "endpoint type");
      String type = endpointType.type;
      String protocol = endpointType.protocol;
      for (LsppServiceEndpoint se : serviceReg.getEndpoints()) {
         if (se.protocol.equals(protocol) && se.type.equals(type)) {
            return se;
         }
      }
      return null;
   }
}
