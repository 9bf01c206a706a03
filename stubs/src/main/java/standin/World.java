// Stand-in program: the world of two paired sites, read from stubs/world.json.
package standin;

import com.fasterxml.jackson.databind.JsonNode;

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
      public List<OAuth2Client> oauth2Clients = new ArrayList<>();
      public List<Service> services = new ArrayList<>();
      /** The roles of the site's vCenter, which the recovery server's objects use too. */
      public List<Role> roles = new ArrayList<>();
   }

   /**
    * A role: its id, its name and its privilege ids.
    */
   public static final class Role {
      public int id;
      public String name;
      public List<String> privileges = new ArrayList<>();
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
    * A client of the site's OAuth2 identity provider.
    */
   public static final class OAuth2Client {
      public String id;
      public String secret;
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
      /** The id of the paired service of another site (recovery and replication servers), or null. */
      public String pair;
      /** Whether its vmomi endpoint is down: registered in the lookup service, but not served. */
      public boolean down;
      public List<Endpoint> endpoints = new ArrayList<>();
      /** The objects of a vCenter's or recovery server's inventory, parents first. */
      public List<Entity> inventory = new ArrayList<>();
      public List<Permission> permissions = new ArrayList<>();
   }

   /**
    * An inventory object: its reference ("Type:value"), its parent's (or null), its name, and its
    * other properties in the JSON form of their binding types, where a reference is "Type:value",
    * or "Type:value:serverGuid" for another server's object.
    */
   public static final class Entity {
      public String ref;
      public String parent;
      public String name;
      public Map<String, JsonNode> props = new LinkedHashMap<>();
   }

   /**
    * The role that a user holds on an inventory object and the objects below it.
    */
   public static final class Permission {
      public String user;
      public String entity;
      public int role;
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
