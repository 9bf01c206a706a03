// Stand-in program: the world of two paired sites, read from stubs/world.json.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sites the stand-in plays: their hosts, SSO domain and users, and the services their lookup
 * service lists. All sites share the port and the key pair.
 */
public final class World {

   public String keyStore;
   public String keyStorePassword;
   public int port;
   public List<Site> sites = new ArrayList<>();

   /**
    * A site: its loopback host, lookup service path, SSO domain, users and registrations.
    */
   public static final class Site {
      public String name;
      public String host;
      public String siteId;
      public String domain;
      public String lookupPath;
      public List<User> users = new ArrayList<>();
      public List<SolutionUser> solutionUsers = new ArrayList<>();
      public List<Service> services = new ArrayList<>();
   }

   public static final class User {
      public String name;
      public String password;
   }

   /**
    * A solution user, known by its certificate (Base64 DER).
    */
   public static final class SolutionUser {
      public String name;
      public String certificate;
   }

   /**
    * A registration in the lookup service.
    */
   public static final class Service {
      public String id;
      public String name;
      public String nodeId;
      public String product;
      public String type;
      public Map<String, String> attributes = new LinkedHashMap<>();
      public List<Endpoint> endpoints = new ArrayList<>();
   }

   /**
    * An endpoint of a registration; its URL is https://host:port followed by the path.
    */
   public static final class Endpoint {
      public String protocol;
      public String type;
      public String path;
   }
}
