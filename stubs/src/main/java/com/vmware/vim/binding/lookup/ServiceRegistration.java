// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * The registrations of a site's services in the lookup service.
 */
public interface ServiceRegistration extends ManagedObject {

   /**
    * The product and type of a service.
    */
   final class ServiceType implements Serializable {
      private static final long serialVersionUID = 1L;

      public final String product;
      public final String type;

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }
   }

   /**
    * The protocol and type of an endpoint.
    */
   final class EndpointType implements Serializable {
      private static final long serialVersionUID = 1L;

      public final String protocol;
      public final String type;

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }
   }

   /**
    * An endpoint of a service: its URL, type and TLS certificates (Base64 DER).
    */
   final class Endpoint implements Serializable {
      private static final long serialVersionUID = 1L;

      private final String url;
      private final EndpointType endpointType;
      private final String[] sslTrust;

      public Endpoint(String url, EndpointType endpointType, String[] sslTrust) {
         this.url = url;
         this.endpointType = endpointType;
         this.sslTrust = sslTrust;
      }

      public String getUrl() {
         return url;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public String[] getSslTrust() {
         return sslTrust;
      }
   }

   /**
    * A key and value of a service.
    */
   final class Attribute implements Serializable {
      private static final long serialVersionUID = 1L;

      public final String key;
      public final String value;

      public Attribute(String key, String value) {
         this.key = key;
         this.value = value;
      }
   }

   /**
    * One registration.
    */
   final class Info implements Serializable {
      private static final long serialVersionUID = 1L;

      private final String serviceId;
      private final String nodeId;
      private final String siteId;
      private final ServiceType serviceType;
      private final Endpoint[] serviceEndpoints;
      private final Attribute[] serviceAttributes;

      public Info(String serviceId, String nodeId, String siteId, ServiceType serviceType,
            Endpoint[] serviceEndpoints, Attribute[] serviceAttributes) {
         this.serviceId = serviceId;
         this.nodeId = nodeId;
         this.siteId = siteId;
         this.serviceType = serviceType;
         this.serviceEndpoints = serviceEndpoints;
         this.serviceAttributes = serviceAttributes;
      }

      public String getServiceId() {
         return serviceId;
      }

      public String getNodeId() {
         return nodeId;
      }

      public String getSiteId() {
         return siteId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }

      public Attribute[] getServiceAttributes() {
         return serviceAttributes;
      }
   }

   /**
    * Selects registrations; an unset field matches any.
    */
   final class Filter implements Serializable {
      private static final long serialVersionUID = 1L;

      private String siteId;
      private String nodeId;
      private ServiceType serviceType;
      private EndpointType endpointType;

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }
   }

   void list(Filter filter, Future<Info[]> result);

   void getSiteId(Future<String> result);
}
