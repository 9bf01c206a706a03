package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.utils.IndexUtils;
import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility class for creating property collector filter specs and retrieving properties in
 * batch, across servers. */
public class PCUtil {

   /**
    * General logger for property checks and retrieval failures.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(PCUtil.class);

   /**
    * Performance output goes to its own logger name, so the per-server spec logging can be
    * switched on without enabling everything else in this class.
    */
   private static final String PERFORMANCE_LOGGER_NAME =
         "com.vmware.srm.client.performance.propertycollector";
   private static final Logger PERFORMANCE_LOGGER = LoggerFactory.getLogger(PERFORMANCE_LOGGER_NAME);

   /**
    * Only path segment accepted after an array-valued property, and only as the last segment, e.g.
    * "disks.length".
    */
   private static final String ARRAY_LENGTH_TAG = "length";

   static {
      // Blocks class initialization until the VMODL types are registered, because every
      // VmodlTypeMap lookup below needs them. If interrupted, the flag is restored and the class
      // fails to initialize.
      try {
         SrmServiceImpl.VMODL_INIT.waitToComplete();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }
   }

   /** Creates a filter spec for one or more properties on one managed object.
    * <pre>
    *    ManagedObjectReference mor = ...
    *    String[] properties = new String [] { "name", "config.guestFullName" };
    *    FilterSpec spec = PCUtil.createFilterSpec(mor, properties);
    * </pre>
    * @param moRef Managed object reference.
    * @param properties Property paths, e.g. {"name", "..."}.
    * @return The filter spec. */
   public static FilterSpec createFilterSpec(ManagedObjectReference moRef, String... properties) {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(properties, "properties");
      // Delegates to the collection form, so a single moRef gets the same server and type
      // handling.
      return createFilterSpec(Collections.singletonList(moRef), properties);
   }

   /** Creates a filter spec for one or more properties of multiple managed objects. The managed
    * objects must belong to the same server.
    * <pre>
    *    Collection&lt;ManagedObjectReference&gt; moRefs = ...
    *    String[] properties = new String [] { "name", "config.guestFullName" };
    *    FilterSpec spec = PCUtil.createFilterSpec(moRefs, properties);
    * </pre>
    * @param moRefs A collection of managed object references.
    * @param properties Property paths, e.g. {"name", "..."}.
    * @return The filter spec. */
   public static FilterSpec createFilterSpec(Collection<ManagedObjectReference> moRefs,
         String... properties) {
      Validate.notEmpty(moRefs, "moRefs");
      Validate.notEmpty(properties, "properties");

      // Ensure no more than one guid is found to ensure the objects belong on the same server.
      Map<String, List<ManagedObjectReference>> guidToMoRefMap = IndexUtils.indexByGuid(moRefs);
      // indexByGuid yields one key per server guid. Two keys mean the objects span servers, and
      // one filter spec cannot be sent to both.
      if (guidToMoRefMap.size() > 1) {
         throw new IllegalArgumentException("The ManagedObjects in 'moRefs' argument belong to more than 1 server.");
      }

      // Add the list of reference to the object spec.
      Collection<ObjectSpec> objSpecs = CollectionUtils.collect(moRefs, input -> {
         // CollectionUtils.collect is untyped, hence the cast.
         ManagedObjectReference moref = (ManagedObjectReference) input;
         ObjectSpec spec = new ObjectSpec();
         spec.obj = moref;
         return spec;
      });

      // Group the references by type.
      Map<String, List<ManagedObjectReference>> typeToMoRefMap =
            IndexUtils.indexBy(moRefs, moRef -> ((ManagedObjectReference) moRef).getType());

      // Get all relevant property for each type used.
      List<PropertySpec> propSpecs = new LinkedList<PropertySpec>();
      // One PropertySpec per distinct moRef type. Properties the type lacks are dropped, so a
      // type's pathSet can be empty.
      for (String type : typeToMoRefMap.keySet()) {
         PropertySpec propSpec = new PropertySpec();
         propSpec.type = getTypeName(type);
         propSpec.pathSet = getRelevantProperties(type, properties);
         propSpecs.add(propSpec);
      }

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.objectSet = objSpecs.toArray(new ObjectSpec[objSpecs.size()]);
      filterSpec.propSet = propSpecs.toArray(new PropertySpec[propSpecs.size()]);
      // Objects that no longer exist are reported in the results instead of silently leaving no
      // entry.
      filterSpec.reportMissingObjectsInResults = true;
      return filterSpec;
   }

   /** Creates a filter spec using the specified arguments.
    * @param objSpecs Dynamic structure that identifies the objects to watch with the property
    *           collector. For example, a vim.ContainerView object can be the root object for
    *           applying the list of arguments in the
    *           vim.PropertyCollector.TraversalSpec.selectSet property.
    * @param props List of properties to watch or collect information.
    * @return The filter spec. */
   public static FilterSpec createFilterSpec(ObjectSpec[] objSpecs, PropertySpec... props) {
      Validate.notEmpty(objSpecs, "objSpec");
      Validate.notEmpty(props, "props");

      FilterSpec spec = new FilterSpec();
      // Same setting as the collection-based overload, so specs built either way behave alike.
      spec.reportMissingObjectsInResults = true;

      spec.objectSet = objSpecs;
      spec.propSet = props;

      return spec;
   }

   /** Creates a filter spec using the specified arguments.
    * @param objSpec Dynamic structure that identifies the objects to watch with the property
    *           collector. For example, a vim.ContainerView object can be the root object for
    *           applying the list of arguments in the
    *           vim.PropertyCollector.TraversalSpec.selectSet property.
    * @param props List of properties to watch or collect information.
    * @return The filter spec. */
   public static FilterSpec createFilterSpec(ObjectSpec objSpec, PropertySpec... props) {
      Validate.notNull(objSpec, "objSpec");
      return createFilterSpec(new ObjectSpec[] { objSpec }, props);
   }

   /** Creates a filter spec using the specified arguments.
    * @param objSpec Dynamic structures that identify the objects to watch with the property
    *           collector. For example, a vim.ContainerView object can be the root object for
    *           applying the list of arguments in the
    *           vim.PropertyCollector.TraversalSpec.selectSet property.
    * @param props List of properties to watch or collect information.
    * @return The filter spec. */
   public static FilterSpec createFilterSpec(Collection<ObjectSpec> objSpec,
         PropertySpec... props) {
      Validate.notEmpty(objSpec, "objSpec");
      return createFilterSpec(objSpec.toArray(new ObjectSpec[objSpec.size()]), props);
   }

   /** Creates a property specification identifying vim types.
    * @param type The vim type to collect properties for, e.g. "VirtualMachine".
    * @param props List of properties to watch or collect information.
    * @return The property spec. */
   public static PropertySpec createPropertySpec(String type, String... props) {
      Validate.notEmpty(type, "type");
      return new PropertySpec(getTypeName(type), null, props);
   }

   /**
    * Lists only the top-level managed properties, with no nested paths, in no particular order. A
    * type that is not a managed object is rejected rather than yielding an empty set.
    */
   public static Set<String> getAllProperties(String wsdlType) {
      Validate.notEmpty(wsdlType, "wsdlType");
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType);
      Validate.notNull(vmodlType, wsdlType + " not found in VmodlTypeMap.");
      if (vmodlType.getKind() != VmodlType.Kind.MANAGED_OBJECT) {
         throw new IllegalArgumentException(wsdlType + " is not ManagedObject.");
      }
      ManagedProperty[] props = ((ManagedObjectType) vmodlType).getManagedProperties();
      Set<String> result = new HashSet<>();
      for (ManagedProperty prop : props) {
         result.add(prop.getName());
      }
      return result;
   }

   /** Checks for the presence of each requested property and returns only those available for the
    * specified moRef type. Supports nested properties. */
   public static String[] getRelevantProperties(String wsdlType, String[] props) {
      Validate.notEmpty(wsdlType, "wsdlType");
      Validate.notEmpty(props, "props");

      // Drop any prefix up to and including the first colon.
      int colonIndex = wsdlType.indexOf(':');
      if (colonIndex != -1) {
         wsdlType = wsdlType.substring(colonIndex + 1);
      }

      VmodlType moRefType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType);
      Validate.notNull(moRefType, wsdlType + " not found in VmodlTypeMap.");

      List<String> result = new LinkedList<>();
      // Keeps the caller's order and silently drops unknown paths. The result can be empty but is
      // never null.
      for (String prop : props) {
         if (hasProperty(moRefType, prop)) {
            result.add(prop);
         }
      }
      return result.toArray(new String[result.size()]);
   }

   /** Gets the ManagedProperty instance for the specified wsdlType and prop.
    * @param wsdlType WSDL type of class containing prop
    * @param prop Property to get.
    * @return ManagedProperty representing the property or null if not found. */
   public static ManagedProperty getManagedProperty(String wsdlType, String prop) {
      Validate.notEmpty(wsdlType, "wsdlType");
      Validate.notEmpty(prop, "prop");

      VmodlType moRefType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType);
      Validate.notNull(moRefType, wsdlType + " not found in VmodlTypeMap.");

      if (moRefType.getKind() != VmodlType.Kind.MANAGED_OBJECT) {
         throw new IllegalArgumentException(wsdlType + " is not ManagedObjectType.");
      }

      return ((ManagedObjectType) moRefType).getManagedProperty(prop);
   }

   private static boolean hasProperty(VmodlType vmodlType, String prop) {

      // String.split drops trailing empty strings, so "config." would otherwise be treated as
      // "config". It is rejected explicitly instead.
      if (prop.endsWith(".")) {
         LOGGER.warn("Property cannot end with a dot - [{}].", prop);
         return false;
      }

      String[] nestedProps = prop.split("\\.");
      // Handle nested properties like config.hardware.numCpus.
      for (int i = 0; i < nestedProps.length; i++) {
         String current = nestedProps[i];

         // Check whether the specified property is actually an array
         if (vmodlType.getKind() == VmodlType.Kind.ARRAY) {
            // "x.length" is accepted, "x.length.y" and "x.foo" are not. Array element properties
            // cannot be addressed.
            if (current.equals(ARRAY_LENGTH_TAG)) {
               // Return true if this is the last property.
               return i == nestedProps.length - 1;
            } else {
               LOGGER.warn("Nested property [{}] for array of '{}' is not supported", current,
                     ((VmodlArrayType) vmodlType).getComponentType());
               return false;
            }
         }

         VmodlField managedProperty = getVmodlProperty(vmodlType, current);

         if (managedProperty == null) {
            LOGGER.debug("Property '{}' is not relevant for type '{}'.", current, vmodlType);
            return false;
         }
         // Descends into the field's type so the next segment is looked up on it.
         vmodlType = managedProperty.getType();
      }

      return true;
   }

   /** Gets the {@link VmodlField} instance for the passed {@link VmodlType} and property. The
    * property can be a ManagedProperty or a property inside a DataObject.
    * @param vmodlType Type of the property's class.
    * @param prop Property to get.
    * @return VmodlField representing the property or null if not found. */
   public static VmodlField getVmodlProperty(VmodlType vmodlType, String prop) {
      Validate.notNull(vmodlType, "vmodlType");
      Validate.notNull(prop, "prop");

      // Only managed and data objects have named fields. A path that continues past a primitive or
      // enum segment therefore ends here with null.
      switch (vmodlType.getKind()) {
      case MANAGED_OBJECT:
         return ((ManagedObjectType) vmodlType).getManagedProperty(prop);
      case DATA_OBJECT:
         return ((DataObjectType) vmodlType).getProperty(prop);
      default:
         LOGGER.warn("The type '{}' found while processing [{}] property is unhandled.", vmodlType,
               prop);
         return null;
      }
   }

   /** Gets TypeName object for the specified type.
    * @param wsdlType Type name.
    * @return TypeName of wsdlType. */
   public static TypeName getTypeName(String wsdlType) {
      Validate.notNull(wsdlType, "wsdlType");

      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType);
      // Unknown types fail loudly instead of producing a TypeName for nothing.
      if (type == null) {
         throw new IllegalArgumentException("Unknown vmodl type: " + wsdlType);
      }
      return new TypeNameImpl(type);
   }

   /** Retrieves the values of the specified properties for a single MoRef.
    * @param view The server view.
    * @param moRef The reference to get properties for.
    * @param properties The names of the properties to be retrieved.
    * @return A promise of the result. */
   public static Promise<PcResult> retrieveProperties(ServersView view,
         ManagedObjectReference moRef, String... properties) {
      Validate.notNull(moRef, "moRef");
      // Wraps the single moRef into a set so the grouping by server below applies unchanged.
      return retrieveProperties(view,
            new HashSet<ManagedObjectReference>(Collections.singletonList(moRef)), properties);
   }

   /** Retrieves the values of the specified properties for one or more MoRefs, grouped by server.
    * @param view The server view.
    * @param moRefs References to get properties for.
    * @param properties The property names to be retrieved.
    * @return A promise of the result, holding per-server errors. */
   public static Promise<PcResult> retrieveProperties(ServersView view,
         Set<ManagedObjectReference> moRefs, String... properties) {

      Validate.notNull(view, "view");
      Validate.notEmpty(moRefs, "moRefs array is either null or empty.");
      Validate.notEmpty(properties, "properties array is either null or empty.");

      // Each server receives exactly one filter spec built from its own moRefs. That satisfies the
      // single-server rule in createFilterSpec.
      Map<String, List<ManagedObjectReference>> serverGuidToMoRefMap =
            IndexUtils.indexByGuid(moRefs);

      List<ServerSpecs> specs = serverGuidToMoRefMap.entrySet().stream()
            .map(entry -> new ServerSpecs(entry.getKey(), createFilterSpec(entry.getValue(),
                  properties))).collect(Collectors.toList());
      // The full moRef set is passed so the aggregate result can account for every requested
      // object, including those no server returned.
      return retrievePcResult(view, moRefs, specs);
   }

   /** Retrieves properties for the given filter specs.<br>
    * ManagedObjects in different specs can belong to different servers, but the objects of one
    * spec must belong to the same server.
    * @param view ServersView.
    * @param specs The filter specs.
    * @return A promise of the result, holding per-server errors.
    * @see PcResult */
   public static Promise<PcResult> retrieveProperties(ServersView view, FilterSpec... specs) {

      Validate.notNull(view, "view");
      Validate.notEmpty(specs, "specs");

      // Specs targeting the same server are batched into one call to that server.
      Map<String, Collection<FilterSpec>> specsByServer = getSpecsByServer(specs);

      // fill server:specs pairs
      List<ServerSpecs> serverSpecs = specsByServer.entrySet().stream()
            .map(entry -> new ServerSpecs(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());

      // Object specs marked skip are left out of the expected moRefs.
      return retrievePcResult(view, getMoRefsFromSpec(specs), serverSpecs);
   }

   /** Gets the specified property for a ManagedObject.
    * @param <T> Specified property's type.
    * @param view ServersView.
    * @param moRef The managed object.
    * @param property The name of the property to be retrieved.
    * @return A promise resolving to the property value. */
   public static <T> Promise<T> retrieveProperty(ServersView view, ManagedObjectReference moRef,
         String property) {
      Promise<PcResult> pcResult = retrieveProperties(view, moRef, property);
      // getProperty throws PcResultException when the value could not be read, which fails the
      // returned promise.
      return pcResult.thenApply(result -> result.getProperty(moRef, property));
   }

   /** Gets the specified property for a ManagedObject. If reading the property fails, the given
    * error handler is called with the cause: if it returns null, the value is null, otherwise the
    * returned exception is thrown.
    * @param <T> Specified property's type.
    * @param view ServersView.
    * @param moRef The managed object.
    * @param property The name of the property to be retrieved.
    * @param errorHandler called when reading the property results in an error
    * @return A promise resolving to the property value. */
   public static <T> Promise<T> tryRetrieveProperty(ServersView view, ManagedObjectReference moRef,
         String property, Function<Throwable, RuntimeException> errorHandler) {
      Promise<PcResult> pcResult = retrieveProperties(view, moRef, property);
      return pcResult.thenApply(result -> result.tryGetProperty(moRef, property, errorHandler));
   }

   /** Gets the specified property for a ManagedObject. Returns null if reading the property
    * fails.
    * @param <T> Specified property's type.
    * @param view ServersView.
    * @param moRef The managed object.
    * @param property The name of the property to be retrieved.
    * @return A promise resolving to the property value. */
   public static <T> Promise<T> tryRetrieveProperty(ServersView view, ManagedObjectReference moRef,
         String property) {
      // Handler that maps every failure to null, so the promise resolves to null instead of
      // failing.
      return tryRetrieveProperty(view, moRef, property, e -> null);
   }

   /** Retrieves properties from each server and aggregates them into one result. */
   private static Promise<PcResult> retrievePcResult(ServersView view,
         Collection<ManagedObjectReference> moRefs, List<ServerSpecs> serverSpecs) {
      // Servers are queried independently. Each item is folded into a result seeded with all
      // requested moRefs. The not-found check runs only after every server has answered or failed.
      return Streams.from(serverSpecs) // unfold params by servers and collect
            .flatMap(spec -> {
               return getPcResultFromServer(view, spec.getGuid(), spec.getFilterSpecs());
            }).reduce(new PcResultImpl(moRefs), (pcResult, item) -> {
               return item.applyResult(pcResult); // aggregate to total pc result
            }).thenApply(pcResult -> {
               pcResult.checkForNotFoundMoRefs(); // check inner results
               return pcResult;
            });
   }

   /** Gets the Service from view by guid and invokes retrieveProperties.<br>
    * The outcome is materialized so that a failure becomes an error item, which allows partial
    * success when some servers are unavailable. */
   private static Promise<PcResultItem> getPcResultFromServer(ServersView view, String guid,
         Collection<FilterSpec> filterSpecs) {
      return view.getServerBy(guid)
            .thenCompose(server -> server.getStatus().thenApply(status -> {
               // Only a server with status ok is queried. Any other status becomes a no-connection
               // error, which the materialize step below turns into an error item.
               if (status == Server.Status.ok) {
                  return server.service();
               } else {
                  throw ExceptionUtil.getNoConnectionError(server.url());
               }
            })).thenCompose(service -> {
               PERFORMANCE_LOGGER.debug("Server: {}, specs: {}", guid, filterSpecs);
               RetrievePropertiesImpl retrieveImpl = new RetrievePropertiesImpl(guid, service, filterSpecs);
               return retrieveImpl.retrieveProperties();
            }).materialize() // collect on success or error
            .thenApply(pr -> { // wrap in PcResultItem
               if (pr.isSuccessful()) {
                  return new SuccessPcResultItem(guid, pr.getResult());
               } else {
                  LOGGER.warn("Retrieve properties failed for server {}, specs [{}].", guid,
                        filterSpecs, pr.getError());
                  return new ErrorPcResultItem(guid, pr.getError());
               }
            });
   }


   /** Groups specs by server guid. */
   private static Map<String, Collection<FilterSpec>> getSpecsByServer(FilterSpec... specs) {
      // Group objects into servers.
      Map<String, Collection<FilterSpec>> serverGuidToFilterSpecsMap =
            new Hashtable<String, Collection<FilterSpec>>(specs.length);
      for (FilterSpec spec : specs) {
         // An empty objectSet is rejected up front because the guid below is read from the first
         // index key.
         Validate.notEmpty(spec.objectSet, "No ManagedObjects present in the FilterSpec!");
         Map<String, List<ObjectSpec>> serverGuidToMoRefMap = IndexUtils.indexBy(
               Arrays.asList(spec.objectSet),
               objSpec -> ((ObjectSpec) objSpec).obj.getServerGuid());

         // Ensure no more than one guid is found to ensure the objects belong on the same server.
         if (serverGuidToMoRefMap.size() > 1) {
            throw new IllegalArgumentException("The ManagedObjects in 'spec.objectSet' belong to more than 1 server.");
         }
         String guid = serverGuidToMoRefMap.keySet().iterator().next();

         Collection<FilterSpec> specsForServer = serverGuidToFilterSpecsMap.get(guid);
         if (specsForServer == null) {
            // Mutable copy, so further specs can be added.
            specsForServer = new ArrayList<FilterSpec>(Collections.singletonList(spec));
            serverGuidToFilterSpecsMap.put(guid, specsForServer);
         } else {
            specsForServer.add(spec);
         }
      }
      return serverGuidToFilterSpecsMap;
   }

   /** Collects the moRefs of all non-skipped object specs. */
   private static Collection<ManagedObjectReference> getMoRefsFromSpec(FilterSpec... specs) {
      Set<ManagedObjectReference> moRefs = new HashSet<>();
      for (FilterSpec spec : specs) {
         moRefs.addAll(getMoRefsFromSpec(spec));
      }
      return moRefs;
   }

   private static Collection<ManagedObjectReference> getMoRefsFromSpec(FilterSpec spec) {
      Set<ManagedObjectReference> moRefs = new HashSet<>();
      for (ObjectSpec objSpec : spec.objectSet) {
         // A null skip flag counts as not skipped.
         if (objSpec.skip == null || !objSpec.skip) {
            moRefs.add(objSpec.obj);
         }
      }
      return moRefs;
   }

   /**
    * Pairs a server guid with the filter specs to send to that server in one retrieval.
    */
   private static class ServerSpecs {

      private final String _guid;
      private final Collection<FilterSpec> _specs;

      public ServerSpecs(String guid, FilterSpec spec) {
         // The singleton list is immutable, so specs built this way cannot be extended later.
         this(guid, Collections.singletonList(spec));
      }

      public ServerSpecs(String guid, Collection<FilterSpec> specs) {
         _guid = guid;
         _specs = specs;
      }

      public String getGuid() {
         return _guid;
      }

      public Collection<FilterSpec> getFilterSpecs() {
         return _specs;
      }

      @Override
      public String toString() {
         return "ServerSpecs {"
               + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_guid = ", _guid), false) + ","
               + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_specs = ", _specs), false) + "\n" +
               "}";
      }
   }
}
