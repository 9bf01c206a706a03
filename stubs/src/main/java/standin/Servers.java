// Stand-in program: a site's vCenter, recovery (SRM) and replication (HMS) servers.
package standin;

import com.vmware.vim.binding.dr.site.RemoteSite;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

/**
 * The objects of the vmomi endpoints of a site's vCenter, SRM and HMS registrations: their
 * service instances (open to all), session managers (log-in by token) and, for SRM and HMS, the
 * site manager with the remote site of the service's pair; and their versions files (vCenter
 * v8_0, SRM and HMS version18).
 */
final class Servers {

   static final String VC = "com.vmware.vim";
   static final String SRM = "com.vmware.dr.vcDr";
   static final String HMS = "com.vmware.vim.hms";

   /**
    * Adds the server of a vmomi endpoint of one of the types above at the endpoint's path, and
    * its versions file.
    *
    * @param thumbprint the SHA-256 thumbprint of the stand-in's certificate
    */
   static void register(Rpc rpc, World world, World.Service service, World.Endpoint endpoint, Sts sts,
         String thumbprint) {
      String endpointType = endpoint.type;
      rpc.add(endpoint.path, create(world, service, endpointType, sts, thumbprint));
      rpc.addDocument(VC.equals(endpointType) ? "/sdk/vimServiceVersions.xml"
            : SRM.equals(endpointType) ? "/vcdr/vmomi/drserviceversions.xml" : "/hms/hmsServiceVersions.xml",
            "<namespaces><namespace><version>" + (VC.equals(endpointType) ? "v8_0" : "version18")
            + "</version></namespace></namespaces>");
   }

   private static Rpc.Server create(World world, World.Service service, String endpointType, Sts sts,
         String thumbprint) {
      Rpc.Server server = new Rpc.Server(sts);
      String guid = service.id;
      ManagedObjectReference pc = new ManagedObjectReference("PropertyCollector", "propertyCollector", guid);
      if (VC.equals(endpointType)) {
         ServiceInstanceContent content = new ServiceInstanceContent();
         content.about = new AboutInfo();
         content.about.name = service.name;
         content.propertyCollector = pc;
         content.sessionManager = add(server, "SessionManager", "SessionManager", guid, new Sessions(true));
         add(server, "ServiceInstance", "ServiceInstance", guid, new Instance(content));
         Inventory.register(server, world, service, content);
         return server;
      }
      String prefix = SRM.equals(endpointType) ? "Dr" : "Hms";
      ManagedObjectReference sessionManager = add(server, prefix + "SessionManager", prefix + "SessionManager",
            guid, new Sessions(false));
      ManagedObjectReference[] remoteSites = {};
      World.Service pair = find(world, service.pair);
      if (pair != null) {
         World.Site pairSite = world.sites.stream().filter(s -> s.services.contains(pair)).findFirst().get();
         World.Service pairVc = find(world, pair.attributes.get("vcGuid"));
         String lookupUrl = "https://" + pairSite.host + ":" + world.port + pairSite.lookupPath;
         Object site = SRM.equals(endpointType)
               ? new DrRemoteSite(pair, pairVc, lookupUrl, thumbprint)
               : new HmsRemoteSite(pair, pairVc, lookupUrl, thumbprint);
         remoteSites = new ManagedObjectReference[] {add(server, SRM.equals(endpointType)
               ? "DrSiteRemoteSite" : "HmsRemoteRemoteSite", pair.id, guid, site)};
      }
      ManagedObjectReference siteManager = add(server, prefix + "SiteManager", prefix + "SiteManager", guid,
            new SiteManager(remoteSites));
      add(server, prefix + "ServiceInstance", prefix + "ServiceInstance", guid, new Instance(SRM.equals(endpointType)
            ? new com.vmware.vim.binding.dr.ServiceInstanceContent(service.name, sessionManager, siteManager, pc)
            : new com.vmware.vim.binding.hms.ServiceInstanceContent(service.name, sessionManager, siteManager, pc)));
      Inventory.register(server, world, service, null);
      return server;
   }

   private static ManagedObjectReference add(Rpc.Server server, String type, String value, String guid,
         Object target) {
      server.add(type, value, target);
      return new ManagedObjectReference(type, value, guid);
   }

   private static World.Service find(World world, String id) {
      return world.sites.stream().flatMap(s -> s.services.stream()).filter(s -> s.id.equals(id))
            .findFirst().orElse(null);
   }

   /**
    * A service instance: its content, which anyone may read.
    */
   public static final class Instance {
      private final Object _content;

      Instance(Object content) {
         _content = content;
      }

      @Rpc.Open
      public Object retrieveContent() {
         return _content;
      }

      public Object getContent() {
         return _content;
      }

      public Calendar currentTime() {
         return Calendar.getInstance();
      }
   }

   /**
    * Opens a session for the subject of the token that the log-in carries; a vCenter answers it.
    */
   public static final class Sessions {
      private final boolean _answersSession;

      Sessions(boolean answersSession) {
         _answersSession = answersSession;
      }

      public UserSession loginByToken(String locale) {
         String key = Rpc.openSession();
         if (!_answersSession) {
            return null;
         }
         UserSession session = new UserSession();
         session.key = key;
         return session;
      }

      public void logout() {
         Rpc.closeSession();
      }

      public UserSession getCurrentSession() {
         UserSession session = new UserSession();
         session.key = Rpc.session();
         return session;
      }
   }

   public static final class SiteManager {
      private final ManagedObjectReference[] _remoteSites;

      SiteManager(ManagedObjectReference[] remoteSites) {
         _remoteSites = remoteSites;
      }

      public ManagedObjectReference[] getRemoteSiteList() {
         return _remoteSites;
      }
   }

   /**
    * The paired SRM of another site.
    */
   public static final class DrRemoteSite {
      private final RemoteSite.Info _info = new RemoteSite.Info();

      DrRemoteSite(World.Service pair, World.Service pairVc, String lookupUrl, String thumbprint) {
         _info.name = pair.name;
         _info.uuid = pair.id;
         _info.vcGuid = pairVc.id;
         _info.vcName = pairVc.name;
         _info.lookupUrl = lookupUrl;
         _info.lookupThumbprint = thumbprint;
         _info.connected = true;
      }

      public RemoteSite.Info getInfo() {
         return _info;
      }

      public String getName() {
         return _info.name;
      }

      public String getUuid() {
         return _info.uuid;
      }

      public boolean isConnected() {
         return _info.connected;
      }
   }

   /**
    * The paired HMS of another site.
    */
   public static final class HmsRemoteSite {
      private final RemoteServerInfo _info = new RemoteServerInfo();

      HmsRemoteSite(World.Service pair, World.Service pairVc, String lookupUrl, String thumbprint) {
         _info.name = pair.name;
         _info.uuid = pair.id;
         _info.vcGuid = pairVc.id;
         _info.vcName = pairVc.name;
         _info.lookupUrl = lookupUrl;
         _info.lookupThumbprint = thumbprint;
         _info.connected = true;
      }

      public RemoteServerInfo getServerInfo() {
         return _info;
      }
   }

   private Servers() {
   }
}
