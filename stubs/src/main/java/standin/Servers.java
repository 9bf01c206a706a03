// Stand-in program: a site's vCenter, recovery (SRM) and replication (HMS) servers.
package standin;

import com.vmware.vim.binding.dr.site.RemoteSite;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.LocalizationManager.MessageCatalog;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The objects of the vmomi endpoints of a site's vCenter, SRM and HMS registrations: their
 * service instances (open to all), session managers (log-in by token) and, for SRM and HMS, the
 * site manager with the remote site of the service's pair; and their versions files (vCenter
 * v8_0, SRM and HMS version18). A vCenter also gets its localization manager and message catalogs.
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
    * @param catalogs the folder of a vCenter's message catalogs
    */
   static void register(Rpc rpc, World world, World.Service service, World.Endpoint endpoint, Sts sts,
         String thumbprint, Path catalogs) throws Exception {
      String endpointType = endpoint.type;
      rpc.add(endpoint.path, create(world, service, endpointType, sts, thumbprint, rpc, catalogs));
      rpc.addDocument(VC.equals(endpointType) ? "/sdk/vimServiceVersions.xml"
            : SRM.equals(endpointType) ? "/vcdr/vmomi/drserviceversions.xml" : "/hms/hmsServiceVersions.xml",
            "<namespaces><namespace><version>" + (VC.equals(endpointType) ? "v8_0" : "version18")
            + "</version></namespace></namespaces>");
   }

   private static Rpc.Server create(World world, World.Service service, String endpointType, Sts sts,
         String thumbprint, Rpc rpc, Path catalogs) throws Exception {
      Rpc.Server server = new Rpc.Server(sts);
      String guid = service.id;
      ManagedObjectReference pc = new ManagedObjectReference("PropertyCollector", "propertyCollector", guid);
      if (VC.equals(endpointType)) {
         ServiceInstanceContent content = new ServiceInstanceContent();
         content.about = new AboutInfo();
         content.about.name = service.name;
         content.propertyCollector = pc;
         content.sessionManager = add(server, "SessionManager", "SessionManager", guid, new Sessions(true, guid));
         content.localizationManager = add(server, "LocalizationManager", "LocalizationManager", guid,
               new Localization(rpc, catalogs));
         add(server, "ServiceInstance", "ServiceInstance", guid, new Instance(content));
         Inventory.register(server, world, service, content);
         return server;
      }
      String prefix = SRM.equals(endpointType) ? "Dr" : "Hms";
      ManagedObjectReference sessionManager = add(server, prefix + "SessionManager", prefix + "SessionManager",
            guid, new Sessions(false, guid));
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
      /** The remote log-in requests of all sites, by id: the GUID of the server that reads it, and the request. */
      private static final Map<String, Map.Entry<String, Object>> PEER_REQUESTS = new ConcurrentHashMap<>();

      private final boolean _answersSession;
      private final String _guid;

      Sessions(boolean answersSession, String guid) {
         _answersSession = answersSession;
         _guid = guid;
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

      /**
       * A request of the session's user to be logged in at the paired server of the remote site
       * (its id is the pair's GUID) by that site's UI; the spec is a dr or hms PeerAuthRequestSpec.
       */
      public String createPeerAuthRequest(ManagedObjectReference remoteSite, Object spec) {
         if (spec instanceof com.vmware.vim.binding.dr.SessionManager.PeerAuthRequestSpec) {
            ((com.vmware.vim.binding.dr.SessionManager.PeerAuthRequestSpec) spec).setUsername(Rpc.user());
         } else {
            ((com.vmware.vim.binding.hms.SessionManager.PeerAuthRequestSpec) spec).setUsername(Rpc.user());
         }
         String id = UUID.randomUUID().toString();
         PEER_REQUESTS.put(id, Map.entry(remoteSite.getValue(), spec));
         return id;
      }

      /**
       * The request of that id for this server; it is read once.
       */
      public Object getAuthRequest(String requestId) {
         Map.Entry<String, Object> request = PEER_REQUESTS.get(requestId);
         if (request == null || !request.getKey().equals(_guid) || !PEER_REQUESTS.remove(requestId, request)) {
            throw new IllegalArgumentException("No remote log-in request " + requestId);
         }
         return request.getValue();
      }

      public UserSession getCurrentSession() {
         UserSession session = new UserSession();
         session.key = Rpc.session();
         return session;
      }
   }

   /**
    * A vCenter's message catalogs: the files <locale>/<name>.vmsg of the folder, of the empty
    * module, each served at /catalogs/<locale>/<name>.vmsg with its MD5 sum.
    */
   public static final class Localization {
      private final MessageCatalog[] _catalogs;

      Localization(Rpc rpc, Path folder) throws Exception {
         List<MessageCatalog> catalogs = new ArrayList<>();
         try (Stream<Path> files = Files.walk(folder, 2)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".vmsg"))::iterator) {
               byte[] bytes = Files.readAllBytes(file);
               String name = file.getFileName().toString();
               MessageCatalog catalog = new MessageCatalog();
               catalog.moduleName = "";
               catalog.locale = file.getParent().getFileName().toString();
               catalog.catalogName = name.substring(0, name.length() - ".vmsg".length());
               catalog.catalogUri = "/catalogs/" + catalog.locale + "/" + name;
               catalog.md5sum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
               rpc.addDocument(catalog.catalogUri, new String(bytes, StandardCharsets.UTF_8));
               catalogs.add(catalog);
            }
         }
         _catalogs = catalogs.toArray(new MessageCatalog[0]);
      }

      public MessageCatalog[] getCatalog() {
         return _catalogs;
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
