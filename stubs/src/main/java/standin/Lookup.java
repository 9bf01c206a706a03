// Stand-in program: a site's lookup service.
package standin;

import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The lookup service's objects: its service instance and the site's registrations, which list()
 * filters by site, node, service type and endpoint type.
 */
final class Lookup {

   static void register(Rpc.Server server, World.Site site, String baseUrl, String certificate) {
      ManagedObjectReference registrations = new ManagedObjectReference("LookupServiceRegistration", "ServiceRegistration");
      server.add("LookupServiceInstance", "ServiceInstance", new Instance(new ServiceContent(registrations)));
      server.add(registrations.getType(), registrations.getValue(), new Registrations(site, baseUrl, certificate));
   }

   public static final class Instance {
      private final ServiceContent _content;

      Instance(ServiceContent content) {
         _content = content;
      }

      @Rpc.Open
      public ServiceContent retrieveServiceContent() {
         return _content;
      }
   }

   public static final class Registrations {
      private final World.Site _site;
      private final String _baseUrl;
      private final String _certificate;

      Registrations(World.Site site, String baseUrl, String certificate) {
         _site = site;
         _baseUrl = baseUrl;
         _certificate = certificate;
      }

      /**
       * Only getSiteId and list are served here; the vSphere lookup service's registration object
       * also has calls such as get, create and delete.
       */
      @Rpc.Open
      public String getSiteId() {
         return _site.siteId;
      }

      @Rpc.Open
      public ServiceRegistration.Info[] list(ServiceRegistration.Filter filter) {
         List<ServiceRegistration.Info> result = new ArrayList<>();
         for (World.Service s : _site.services) {
            if (matches(filter, s)) {
               result.add(info(s));
            }
         }
         return result.toArray(new ServiceRegistration.Info[0]);
      }

      private boolean matches(ServiceRegistration.Filter filter, World.Service s) {
         ServiceRegistration.ServiceType st = filter.getServiceType();
         ServiceRegistration.EndpointType et = filter.getEndpointType();
         return (filter.getSiteId() == null || filter.getSiteId().equals(_site.siteId))
               && (filter.getNodeId() == null || filter.getNodeId().equals(s.nodeId))
               && (st == null || (st.product.equals(s.product) && st.type.equals(s.type)))
               && (et == null || s.endpoints.stream().anyMatch(e ->
                     (et.protocol == null || et.protocol.equals(e.protocol))
                     && (et.type == null || et.type.equals(e.type))));
      }

      private ServiceRegistration.Info info(World.Service s) {
         // Every endpoint gets the one certificate passed to register() as its trust, whereas the
         // real service returns the trust each endpoint was registered with.
         ServiceRegistration.Endpoint[] endpoints = s.endpoints.stream()
               .map(e -> new ServiceRegistration.Endpoint(_baseUrl + e.path,
                     new ServiceRegistration.EndpointType(e.protocol, e.type), new String[] {_certificate}))
               .toArray(ServiceRegistration.Endpoint[]::new);
         ServiceRegistration.Attribute[] attributes = s.attributes.entrySet().stream()
               .map(a -> new ServiceRegistration.Attribute(a.getKey(), a.getValue()))
               .toArray(ServiceRegistration.Attribute[]::new);
         return new ServiceRegistration.Info(s.id, s.nodeId, _site.siteId,
               new ServiceRegistration.ServiceType(s.product, s.type), endpoints, attributes);
      }
   }

   private Lookup() {
   }
}
