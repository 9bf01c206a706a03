/*
 * Holds one registration's id, node, kind, endpoints and attributes as LsppNode builds them.
 * Equality compares all five, so two reads of an unchanged registration compare equal; hashing
 * uses only the first three.
 */
package com.vmware.srm.client.topology.impl.lspp.monitor.model;

import com.vmware.srm.client.topology.impl.lspp.Types;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A registration of a service in the lookup service.
 */
public final class LsppService {

   private final String _id;
   private final String _nodeId;
   private final Types.LsppType _serviceType;
   private final List<LsppServiceEndpoint> _endpoints;
   /**
    * The list and map are kept as passed, not copied, so the caller's later changes show through
    * the getters and in equals.
    */
   private final Map<String, String> _attributes;

   /**
    * @param serviceType the kind, or null for a kind that Types does not name
    */
   public LsppService(String id, String nodeId, Types.LsppType serviceType,
         List<LsppServiceEndpoint> endpoints, Map<String, String> attributes) {
      _id = id;
      _nodeId = nodeId;
      _serviceType = serviceType;
      _endpoints = endpoints;
      _attributes = attributes;
   }

   /** The service id: the server GUID of vCenter, SRM and HMS registrations. */
   public String getId() {
      return _id;
   }

   public String getNodeId() {
      return _nodeId;
   }

   public Types.LsppType getServiceType() {
      return _serviceType;
   }

   public List<LsppServiceEndpoint> getEndpoints() {
      return _endpoints;
   }

   public Map<String, String> getAttributes() {
      return _attributes;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof LsppService)) {
         return false;
      }
      LsppService other = (LsppService) obj;
      // Kinds are enum constants, so == compares them, and two null kinds are equal.
      return Objects.equals(_id, other._id) && Objects.equals(_nodeId, other._nodeId)
            && _serviceType == other._serviceType && Objects.equals(_endpoints, other._endpoints)
            && Objects.equals(_attributes, other._attributes);
   }

   @Override
   public int hashCode() {
      // Hashes only fields that equals also compares, so equal objects hash alike; registrations
      // that differ only in endpoints or attributes share a bucket.
      return Objects.hash(_id, _nodeId, _serviceType);
   }

   @Override
   public String toString() {
      return _serviceType + " " + _id + " on " + _nodeId + " " + _endpoints;
   }
}
