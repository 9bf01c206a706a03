/*
 * Holds one endpoint of a registration as a value; LsppHelper and SsoFacade pick endpoints by its
 * protocol and type.
 */
package com.vmware.srm.client.topology.impl.lspp.monitor.model;

import java.net.URI;
import java.util.List;
import java.util.Objects;

/**
 * An endpoint of a registration: URL, protocol, type and TLS certificates (Base64 DER).
 */
public final class LsppServiceEndpoint {

   public final URI url;
   public final String protocol;
   public final String type;
   private final List<String> _certificates;

   public LsppServiceEndpoint(URI url, String protocol, String type, List<String> certificates) {
      this.url = url;
      this.protocol = protocol;
      this.type = type;
      _certificates = certificates;
   }

   public List<String> getCertificates() {
      return _certificates;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof LsppServiceEndpoint)) {
         return false;
      }
      LsppServiceEndpoint other = (LsppServiceEndpoint) obj;
      // List equality makes certificate order matter: the same certificates in another order give
      // unequal endpoints.
      return Objects.equals(url, other.url) && Objects.equals(protocol, other.protocol)
            && Objects.equals(type, other.type) && Objects.equals(_certificates, other._certificates);
   }

   @Override
   public int hashCode() {
      // The hash leaves out the certificates while equals keeps them, so equal endpoints still
      // hash alike.
      return Objects.hash(url, protocol, type);
   }

   @Override
   public String toString() {
      // Prints no certificates.
      return protocol + "/" + type + " " + url;
   }
}
