// Stand-in program: a server's inventory, its property collector and vCenter's authorization.
package standin;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inventory of a vCenter or recovery server of the world, and the property collector of any
 * vmomi server, which reads the properties of the inventory's entities and, through their public
 * getX()/isX() methods, of the server's other objects. An entity's name, parent, children and the
 * caller's effective role come from the world's objects and permissions; an entity is visible to a
 * user who holds a role on it or above it. A vCenter also gets its authorization manager.
 */
final class Inventory {

   private static final String VIEW_PRIVILEGE = "Inventory.View";

   private final String _guid;
   private final Rpc.Server _server;
   private final Map<Integer, World.Role> _roles = new HashMap<>();
   private final Map<String, Entity> _entities = new LinkedHashMap<>();
   private final List<World.Permission> _permissions;
   private final ObjectMapper _json;

   /**
    * Adds the property collector of the server of the service and the objects of the service's
    * inventory; for a vCenter (its content given) the authorization manager too, and sets the
    * content's root folder and authorization manager.
    */
   static void register(Rpc.Server server, World world, World.Service service, ServiceInstanceContent vcContent) {
      World.Site site = world.sites.stream().filter(s -> s.services.contains(service)).findFirst().get();
      Inventory inventory = new Inventory(server, site, service);
      server.add("PropertyCollector", "propertyCollector", inventory.new Collector());
      if (vcContent != null) {
         vcContent.rootFolder = inventory._entities.values().stream().filter(e -> e.parent == null)
               .map(e -> e.ref).findFirst().orElse(null);
         vcContent.authorizationManager = new ManagedObjectReference("AuthorizationManager",
               "AuthorizationManager", service.id);
         server.add("AuthorizationManager", "AuthorizationManager", inventory.new Authorization());
      }
   }

   private Inventory(Rpc.Server server, World.Site site, World.Service service) {
      _guid = service.id;
      _server = server;
      _permissions = service.permissions;
      site.roles.forEach(r -> _roles.put(r.id, r));
      _json = new ObjectMapper().registerModule(new SimpleModule().addDeserializer(ManagedObjectReference.class,
            new StdDeserializer<ManagedObjectReference>(ManagedObjectReference.class) {
               private static final long serialVersionUID = 1L;

               @Override
               public ManagedObjectReference deserialize(JsonParser p, DeserializationContext c) throws IOException {
                  return ref(p.getText());
               }
            }));
      for (World.Entity e : service.inventory) {
         Entity entity = new Entity(e);
         _entities.put(key(entity.ref), entity);
         server.add(entity.ref.getType(), entity.ref.getValue(), entity);
      }
   }

   /**
    * An inventory object of the world, with its properties in their binding types.
    */
   private final class Entity {
      final ManagedObjectReference ref;
      final ManagedObjectReference parent;
      final String name;
      final ManagedObjectType type;
      final Map<String, Object> props = new HashMap<>();

      Entity(World.Entity e) {
         ref = ref(e.ref);
         parent = e.parent == null ? null : ref(e.parent);
         name = e.name;
         type = (ManagedObjectType) VmodlTypeMap.Factory.getTypeMap().getVmodlType(ref.getType());
         e.props.forEach((prop, value) -> props.put(prop, _json.convertValue(value,
               property(prop).getType().getTypeClass())));
      }

      ManagedProperty property(String prop) {
         ManagedProperty property = type.getManagedProperty(prop);
         if (property == null) {
            throw new RuntimeFault("Invalid property " + prop + " of " + ref.getType());
         }
         return property;
      }

      Object get(String prop, String user) {
         property(prop);
         switch (prop) {
            case "name":
               return name;
            case "parent":
            case "parentEntity":
               return parent;
            case "childEntity":
               return _entities.values().stream().filter(c -> ref.equals(c.parent)).map(c -> c.ref)
                     .toArray(ManagedObjectReference[]::new);
            case "effectiveRole":
               Integer role = role(this, user);
               return role == null ? new int[0] : new int[] {role};
            default:
               return props.get(prop);
         }
      }
   }

   /**
    * Reads properties of the server's objects for filters, and hands out the result in pages.
    */
   public final class Collector {
      private final Map<String, Page> _pages = new ConcurrentHashMap<>();

      public RetrieveResult retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options) {
         String user = Rpc.user();
         List<ObjectContent> contents = new ArrayList<>();
         for (FilterSpec spec : specSet) {
            Map<String, TraversalSpec> named = new HashMap<>();
            Set<ManagedObjectReference> found = new LinkedHashSet<>();
            Set<List<Object>> visited = new LinkedHashSet<>();
            for (ObjectSpec objectSpec : spec.objectSet) {
               collectTraversals(objectSpec.selectSet, named);
            }
            for (ObjectSpec objectSpec : spec.objectSet) {
               Object target = object(objectSpec.obj);
               if (target != null) {
                  if (!visible(target, user)) {
                     throw new NoPermission(ref(objectSpec.obj), VIEW_PRIVILEGE);
                  }
                  visit(ref(objectSpec.obj), target, Boolean.TRUE.equals(objectSpec.skip), objectSpec.selectSet,
                        named, user, found, visited);
               }
            }
            for (ManagedObjectReference obj : found) {
               ObjectContent content = content(obj, spec.propSet, user);
               if (content != null) {
                  contents.add(content);
               }
            }
         }
         // When nothing is found this stub still returns a RetrieveResult, with an empty objects
         // array and no token, whereas vSphere's RetrievePropertiesEx returns null when no object
         // matches.
         return page(contents, options == null || options.maxObjects == null ? contents.size() : options.maxObjects);
      }

      public RetrieveResult continueRetrievePropertiesEx(String token) {
         Page rest = _pages.remove(token);
         if (rest == null) {
            throw new RuntimeFault("Unknown token " + token);
         }
         return page(rest.contents(), rest.max());
      }

      /**
       * The first objects, and a token for the rest.
       */
      private RetrieveResult page(List<ObjectContent> contents, int max) {
         RetrieveResult result = new RetrieveResult();
         int size = Math.min(Math.max(max, 1), contents.size());
         result.objects = contents.subList(0, size).toArray(new ObjectContent[0]);
         if (size < contents.size()) {
            result.token = UUID.randomUUID().toString();
            _pages.put(result.token, new Page(max, contents.subList(size, contents.size())));
         }
         return result;
      }
   }

   /**
    * The objects of a result not handed out yet, and the page size.
    */
   private record Page(int max, List<ObjectContent> contents) {
   }

   /**
    * vCenter's roles, and the privileges that a session's user holds on the entities.
    */
   public final class Authorization {

      public AuthorizationManager.Role[] getRoleList() {
         // Only roleId and privilege are filled here; vSphere's roleList also gives each role its
         // name, info and system flag.
         return _roles.values().stream().map(r -> {
            AuthorizationManager.Role role = new AuthorizationManager.Role();
            role.roleId = r.id;
            role.privilege = r.privileges.toArray(new String[0]);
            return role;
         }).toArray(AuthorizationManager.Role[]::new);
      }

      public boolean[] hasPrivilegeOnEntity(ManagedObjectReference entity, String sessionId, String[] privId) {
         String user = sessionUser(sessionId);
         boolean[] granted = new boolean[privId.length];
         for (int i = 0; i < privId.length; i++) {
            granted[i] = granted(entity, user, privId[i]);
         }
         return granted;
      }

      public AuthorizationManager.EntityPrivilege[] hasPrivilegeOnEntities(ManagedObjectReference[] entity,
            String sessionId, String[] privId) {
         String user = sessionUser(sessionId);
         return Arrays.stream(entity).map(e -> {
            AuthorizationManager.EntityPrivilege result = new AuthorizationManager.EntityPrivilege();
            result.entity = ref(e);
            result.privAvailability = Arrays.stream(privId).map(p -> {
               AuthorizationManager.PrivilegeAvailability availability = new AuthorizationManager.PrivilegeAvailability();
               availability.privId = p;
               availability.isGranted = granted(e, user, p);
               return availability;
            }).toArray(AuthorizationManager.PrivilegeAvailability[]::new);
            return result;
         }).toArray(AuthorizationManager.EntityPrivilege[]::new);
      }

      private String sessionUser(String sessionId) {
         String user = sessionId == null ? null : _server.sessions.get(sessionId);
         if (user == null) {
            throw new NotAuthenticated();
         }
         return user;
      }

      private boolean granted(ManagedObjectReference ref, String user, String privilege) {
         Entity entity = _entities.get(key(ref));
         if (entity == null) {
            throw new ManagedObjectNotFound(ref(ref));
         }
         Integer role = role(entity, user);
         return role != null && _roles.containsKey(role) && _roles.get(role).privileges.contains(privilege);
      }
   }

   /**
    * Follows the selection specs from the object, adding the objects not skipped to found.
    */
   private void visit(ManagedObjectReference ref, Object target, boolean skip, SelectionSpec[] selectSet,
         Map<String, TraversalSpec> named, String user, Set<ManagedObjectReference> found, Set<List<Object>> visited) {
      if (!skip) {
         found.add(ref);
      }
      if (selectSet == null || !visited.add(Arrays.asList(ref, selectSet))) {
         return;
      }
      for (SelectionSpec selection : selectSet) {
         TraversalSpec traversal = selection instanceof TraversalSpec ? (TraversalSpec) selection
               : named.get(selection.name);
         if (traversal == null) {
            throw new RuntimeFault("Unknown selection " + selection.name);
         }
         if (!isA(ref.getType(), traversal.type.getName())) {
            continue;
         }
         Object value;
         try {
            value = read(target, traversal.path, user);
         } catch (RuntimeException e) {
            continue;
         }
         Collection<?> next = value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
         for (Object child : next) {
            Object childTarget = child instanceof ManagedObjectReference ? object((ManagedObjectReference) child) : null;
            if (childTarget != null && visible(childTarget, user)) {
               visit(ref((ManagedObjectReference) child), childTarget, Boolean.TRUE.equals(traversal.skip),
                     traversal.selectSet, named, user, found, visited);
            }
         }
      }
   }

   private static void collectTraversals(SelectionSpec[] selectSet, Map<String, TraversalSpec> named) {
      if (selectSet != null) {
         for (SelectionSpec selection : selectSet) {
            if (selection instanceof TraversalSpec) {
               named.put(selection.name, (TraversalSpec) selection);
               collectTraversals(((TraversalSpec) selection).selectSet, named);
            }
         }
      }
   }

   /**
    * The paths of the property specs of the object's type, read; null when no spec is of its type.
    */
   private ObjectContent content(ManagedObjectReference obj, PropertySpec[] propSet, String user) {
      Set<String> paths = new LinkedHashSet<>();
      boolean typed = false;
      for (PropertySpec spec : propSet) {
         if (isA(obj.getType(), spec.type.getName())) {
            typed = true;
            paths.addAll(Arrays.asList(spec.pathSet == null ? new String[0] : spec.pathSet));
         }
      }
      if (!typed) {
         return null;
      }
      List<DynamicProperty> values = new ArrayList<>();
      List<MissingProperty> missing = new ArrayList<>();
      for (String path : paths) {
         try {
            values.add(new DynamicProperty(path, read(object(obj), path, user)));
         } catch (RuntimeException e) {
            MissingProperty property = new MissingProperty();
            property.path = path;
            property.fault = e;
            missing.add(property);
         }
      }
      ObjectContent content = new ObjectContent();
      content.obj = obj;
      content.propSet = values.toArray(new DynamicProperty[0]);
      content.missingSet = missing.isEmpty() ? null : missing.toArray(new MissingProperty[0]);
      return content;
   }

   /**
    * The value of the property path of the object: the first step is a property of the entity or
    * a getter of the object, the next ones public fields or getters of data objects.
    */
   private Object read(Object target, String path, String user) {
      String[] steps = path.split("\\.");
      Object value = target instanceof Entity ? ((Entity) target).get(steps[0], user) : getter(target, steps[0]);
      for (int i = 1; i < steps.length && value != null; i++) {
         try {
            value = value.getClass().getField(steps[i]).get(value);
         } catch (NoSuchFieldException e) {
            value = getter(value, steps[i]);
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         }
      }
      return value;
   }

   private static Object getter(Object target, String property) {
      String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
      for (Method m : target.getClass().getMethods()) {
         if ((m.getName().equals("get" + suffix) || m.getName().equals("is" + suffix)) && m.getParameterCount() == 0) {
            try {
               return m.invoke(target);
            } catch (InvocationTargetException e) {
               throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                     : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
               throw new IllegalStateException(e);
            }
         }
      }
      throw new RuntimeFault("Invalid property " + property + " of " + target.getClass().getSimpleName());
   }

   private Object object(ManagedObjectReference ref) {
      return _server.objects.get(ref.getType() + ":" + ref.getValue());
   }

   private boolean visible(Object target, String user) {
      return !(target instanceof Entity) || role((Entity) target, user) != null;
   }

   /**
    * The role of the user's permission nearest to the entity, on it or above it, or null.
    */
   private Integer role(Entity entity, String user) {
      // A permission of the user on any ancestor applies here, with no test of propagation, unlike
      // vSphere, where a permission reaches the entities below its entity only when its propagate
      // flag is set.
      for (Entity e = entity; e != null; e = e.parent == null ? null : _entities.get(key(e.parent))) {
         for (World.Permission permission : _permissions) {
            if (permission.user.equals(user) && permission.entity.equals(key(e.ref))) {
               return permission.role;
            }
         }
      }
      return null;
   }

   private static boolean isA(String type, String ofType) {
      VmodlType sub = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      VmodlType sup = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ofType);
      return sub != null && sup != null && sup.getTypeClass().isAssignableFrom(sub.getTypeClass());
   }

   /**
    * A reference of this server from "Type:value", or of the server that "Type:value:serverGuid"
    * names.
    */
   private ManagedObjectReference ref(String text) {
      String[] parts = text.split(":", 3);
      return new ManagedObjectReference(parts[0], parts[1], parts.length > 2 ? parts[2] : _guid);
   }

   /**
    * The reference with this server's GUID.
    */
   private ManagedObjectReference ref(ManagedObjectReference ref) {
      return new ManagedObjectReference(ref.getType(), ref.getValue(), _guid);
   }

   private static String key(ManagedObjectReference ref) {
      return ref.getType() + ":" + ref.getValue();
   }
}
