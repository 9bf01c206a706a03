package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Helper class to facilitate creation of a filter spec.
 */
public class ObjectSpecBuilder {

   private static final String VC_PKG = "com.vmware.vim.binding.vim";
   private static final String SRM_PKG = "com.vmware.vim.binding.dr";

   private static final ClassLoader VC_LOADER;
   private static final ClassLoader SRM_LOADER;

   static {
      // Class loaders are captured only after VMODL initialization finishes. If the wait is
      // interrupted, the interrupt flag is restored and class initialization fails, so this class
      // cannot be used.
      try {
         SrmServiceImpl.VMODL_INIT.waitToComplete();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }
      VC_LOADER = ServiceInstance.class.getClassLoader();
      SRM_LOADER = com.vmware.vim.binding.dr.ServiceInstance.class.getClassLoader();
   }

   /**
    * One traversal step from a managed object type along a property path, with children and loops
    * under it.
    */
   public static class TraversalSpecBuilder {
      private final String _moType;
      private final ManagedObjectType _propertyType;
      private final String _property;
      private final boolean _skip;
      private final String _name;
      private final List<TraversalSpecBuilder> _traversals = new LinkedList<>();
      private final List<String> _loops = new LinkedList<>();

      protected TraversalSpecBuilder(String property, ManagedObjectType propertyType, String moType, boolean skip) {
         Validate.notEmpty(property, "property");
         Validate.notNull(propertyType, "propertyType");
         Validate.notEmpty(moType, "moType");
         _moType = moType;
         _propertyType = propertyType;
         _property = property;
         // The name joins type and path, e.g. moType "Folder" with property "childEntity" gives
         // "toFolderchildEntity". Two traversals of the same type and path get the same name.
         // loopTo refers to traversals by this name.
         _name = "to" + moType + property;
         _skip = skip;
      }

      public String getName() {
         return _name;
      }

     /**
      * @param property The next property to traverse.
      * @return The Traversal Spec builder representing that property.
      */
      public TraversalSpecBuilder traverseTo(String property) {
         return traverseTo(property, false);
      }

      /**
       * @param property The next property to traverse.
       * @param skip Whether or not to exclude the result of this traversal from the results.
       * @return The Traversal Spec builder representing that property.
       */
      public TraversalSpecBuilder traverseTo(String property, boolean skip) {
         Validate.notEmpty(property, "property");
         TraversalSpecBuilder result = traverseToImpl(_propertyType, property, skip);
         _traversals.add(result);
         return result;
      }

      /**
       * Override the type of the underlying managed object. This may be needed when a property returns a base java type,
       * but we know based on the server how the property is actually typed.
      */
      public TraversalSpecBuilder traverseTo(String type, String property) {
         return traverseTo(type, property, false);
      }

      /**
       * Fails if the type name is unknown or is not a managed object type.
       */
      public TraversalSpecBuilder traverseTo(String type, String property, boolean skip) {
         Validate.notEmpty(type, "type");
         Validate.notEmpty(property, "property");
         VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
         if (!ManagedObjectType.class.isInstance(vmodlType)) {
            throw new IllegalArgumentException("Unknown mo type " + type);
         }
         ManagedObjectType moType = (ManagedObjectType)vmodlType;
         Class<?> moTypeClass = moType.getTypeClass();
         Class<?> propertyTypeClass = _propertyType.getTypeClass();
         // The override must be a subtype of the declared property type. It may narrow that type,
         // never replace it.
         if (!propertyTypeClass.isAssignableFrom(moTypeClass)) {
            throw new IllegalArgumentException(propertyTypeClass + " not assignable to " + moTypeClass);
         }
         TraversalSpecBuilder result = traverseToImpl(moType, property, skip);
         _traversals.add(result);
         return result;
      }

      /**
       * Returns this builder, not a new one, so several loops can be chained on the same
       * traversal.
       */
      public TraversalSpecBuilder loopTo(String selectionSpecName) {
         Validate.notEmpty(selectionSpecName, "selectionSpecName");
         _loops.add(selectionSpecName);
         return this;
      }

      /**
       * Builds child traversals recursively. Each call creates a new TraversalSpec.
       */
      protected PropertyCollector.SelectionSpec build() {
         PropertyCollector.TraversalSpec trSpec = new PropertyCollector.TraversalSpec();
         trSpec.skip = _skip;
         trSpec.name = _name;
         trSpec.path = _property;
         trSpec.type = PCUtil.getTypeName(_moType);
         // Nested traversals come first in selectSet, then name-only loop references, each in
         // insertion order.
         List<PropertyCollector.SelectionSpec> trSpecs = new ArrayList<>(_traversals.size() + _loops.size());

         for (TraversalSpecBuilder trSpecBuilder : _traversals) {
            trSpecs.add(trSpecBuilder.build());
         }

         for (String selectSetName : _loops) {
            // A name-only SelectionSpec reuses a traversal spec defined elsewhere in the same
            // filter, typically a getName() value.
            trSpecs.add(new PropertyCollector.SelectionSpec(selectSetName));
         }

         trSpec.selectSet = trSpecs.toArray(new PropertyCollector.SelectionSpec[trSpecs.size()]);

         return trSpec;
      }
   }


   /**
    * Resolves a dot-separated property path starting at the given type; only the last
    * step of the path may be a managed object, and it must be one.
    */
   static TraversalSpecBuilder traverseToImpl(ManagedObjectType moType, String property, boolean skip) {
      VmodlType vmodlType = moType;
      // A literal dot splits the path, e.g. "a.b" resolves field "a", then field "b" on a's type.
      String[] nestedProps = property.split("\\.");
      for (int i=0; i<nestedProps.length; i++) {
         String current = nestedProps[i];
         VmodlField vmodlProperty = PCUtil.getVmodlProperty(vmodlType, current);
         if (vmodlProperty == null) {
            throw new IllegalArgumentException("Invalid property [" + current + "] for type [" + vmodlType + "].");
         }
         vmodlType = getVmodlType(vmodlProperty);
         if (vmodlType == null) {
            throw new IllegalArgumentException("Unable to get vmodlType for " + vmodlProperty.getName());
         }

         // Only the last step of a dotted path may be a managed object. Each managed object hop
         // needs its own nested traverseTo.
         if ((vmodlType instanceof ManagedObjectType) && i != nestedProps.length - 1) {
            throw new IllegalArgumentException("Intermediate managed property [" + vmodlProperty + "] found.");
         }
      }
      if (!ManagedObjectType.class.isInstance(vmodlType)) {
         throw new IllegalArgumentException("The type of [" + property + "] is not ManagedObject.");
      }
      // The spec's type is the type the path starts from. The resolved target type becomes the
      // starting type for nested traversals.
      return new TraversalSpecBuilder(property, (ManagedObjectType)vmodlType, moType.getWsdlName(), skip);
   }

   private static Class<? extends ManagedObject> getManagedObjectClass(String className) throws ClassNotFoundException {
      ClassLoader loader;
      // Only classes in the vim or dr binding packages are accepted. Each package is loaded
      // through its own binding's class loader, and the class is not initialized.
      if (className.startsWith(VC_PKG)) {
         loader = VC_LOADER;
      } else if (className.startsWith(SRM_PKG)) {
         loader = SRM_LOADER;
      } else {
         throw new IllegalArgumentException("Unsupported class " + className);
      }
      return (Class<? extends ManagedObject>)Class.forName(className, false, loader);
   }

   static VmodlType getVmodlType(VmodlField vmodlProperty) {
      // For managed properties, a managedObjectType annotation on the accessor names the
      // managed object class of the property; without one, the declared type is used.
      if (vmodlProperty instanceof ManagedProperty) {
         Method method = ((ManagedProperty)vmodlProperty).getAccessor().getMethod();
         managedObjectType moTypeAnnotation = method.getAnnotation(managedObjectType.class);
         if (moTypeAnnotation == null) {
            return vmodlProperty.getType();
         }
         String className = moTypeAnnotation.value();
         Class<?> javaClass;
         try {
            javaClass = getManagedObjectClass(className);
         } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
         }
         return VmodlTypeMap.Factory.getTypeMap().getVmodlType(javaClass);
      }

      // Other fields: unwrap arrays and resolve managed object references to their managed object type.
      VmodlType type = vmodlProperty.getType();
      if (type.getKind() == VmodlType.Kind.ARRAY) {
          type = ((VmodlArrayType)type).getComponentType();
      }
      // Managed object references resolve to the field's managed object type, not the reference
      // type. Array element types were unwrapped first.
      if (type.getKind() == VmodlType.Kind.MOREF) {
         return vmodlProperty.getManagedObjectType();
      }
      return type;
   }

   private final PropertyCollector.ObjectSpec _objSpec = new PropertyCollector.ObjectSpec();
   private final ManagedObjectType _rootMoType;
   private final List<TraversalSpecBuilder> _traversals = new LinkedList<>();

   public ObjectSpecBuilder(ManagedObjectReference moRef) {
      this(moRef, false);
   }

   public ObjectSpecBuilder(ManagedObjectReference moRef, boolean skip) {
      Validate.notNull(moRef, "moRef");
      Validate.notNull(moRef.getType(), "moRef.type");
      String type = moRef.getType();
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      if (!ManagedObjectType.class.isInstance(vmodlType)) {
         throw new IllegalArgumentException("Unknown mo type " + type);
      }
      _objSpec.obj = moRef;
      // With skip set, the root object's own properties are left out of the results, but traversal
      // still starts from it.
      _objSpec.skip = skip;
      _rootMoType = (ManagedObjectType)vmodlType;
   }

   /**
    * @param property The next property to traverse.
    * @return The Traversal Spec builder representing that property.
    */
   public TraversalSpecBuilder traverseTo(String property) {
      return traverseTo(property, false);
   }

   /**
    * @param property The next property to traverse.
    * @param skip Whether or not to exclude the result of this traversal from the results.
    * @return The Traversal Spec builder representing that property.
    */
   public TraversalSpecBuilder traverseTo(String property, boolean skip) {
      Validate.notEmpty(property, "property");
      TraversalSpecBuilder result = traverseToImpl(_rootMoType, property, skip);
      _traversals.add(result);
      return result;
   }

   public PropertyCollector.ObjectSpec build() {
      List<PropertyCollector.SelectionSpec> trSpecs = new ArrayList<>(_traversals.size());
      for (TraversalSpecBuilder tsb : _traversals) {
         trSpecs.add(tsb.build());
      }
      // Each call replaces selectSet and returns the same ObjectSpec instance, not a copy.
      _objSpec.selectSet = trSpecs.toArray(new PropertyCollector.SelectionSpec[trSpecs.size()]);
      return _objSpec;
   }
}
