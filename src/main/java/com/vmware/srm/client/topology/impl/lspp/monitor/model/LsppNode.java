/*
 * Converts a lookup service registration into an LsppService, copying its endpoints and attributes
 * into new collections.
 */
package com.vmware.srm.client.topology.impl.lspp.monitor.model;

import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the lookup service's registrations into the model.
 */
public final class LsppNode {

   public static LsppService createService(ServiceRegistration.Info info) {
      List<LsppServiceEndpoint> endpoints = new ArrayList<>();
      // Null endpoint or trust arrays become empty lists. URI.create throws
      // IllegalArgumentException on a malformed endpoint URL, and that fails the whole conversion.
      if (info.getServiceEndpoints() != null) {
         for (ServiceRegistration.Endpoint ep : info.getServiceEndpoints()) {
            endpoints.add(new LsppServiceEndpoint(URI.create(ep.getUrl()), ep.getEndpointType().protocol,
                  ep.getEndpointType().type,
                  ep.getSslTrust() == null ? List.of() : Arrays.asList(ep.getSslTrust())));
         }
      }
      // Insertion order keeps the attributes in server order; a repeated key keeps its last value.
      Map<String, String> attributes = new LinkedHashMap<>();
      if (info.getServiceAttributes() != null) {
         for (ServiceRegistration.Attribute attr : info.getServiceAttributes()) {
            attributes.put(attr.key, attr.value);
         }
      }
      // A service type that Types does not name gives a null kind.
      return new LsppService(info.getServiceId(), info.getNodeId(), Types.LsppType.of(info.getServiceType()),
            endpoints, attributes);
   }

   private LsppNode() {
   }
}
