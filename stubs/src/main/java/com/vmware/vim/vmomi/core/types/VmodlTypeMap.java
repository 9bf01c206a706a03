// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The binding types, read off the classes under com.vmware.vim.binding: an interface that extends
 * ManagedObject is a managed object type, another class there a data object type (enums and
 * annotations aside). A top-level type's wire name is its simple name, after its capitalized
 * package names below the binding root, except in the vim and vmodl roots, which give the simple
 * name alone: dr.site.RemoteSite is "DrSiteRemoteSite", vim.dvs.DistributedVirtualPortgroup is
 * "DistributedVirtualPortgroup"; a nested type's is its outer type's name and its simple name.
 */
public final class VmodlTypeMap {

   private static final String ROOT = "com.vmware.vim.binding.";

   /**
    * Hands out the one type map, read on first use.
    */
   public static final class Factory {
      private static VmodlTypeMap _map;

      public static synchronized VmodlTypeMap getTypeMap() {
         if (_map == null) {
            _map = new VmodlTypeMap();
         }
         return _map;
      }

      private Factory() {
      }
   }

   private final Map<String, Class<?>> _byName = new HashMap<>();
   private final Map<Class<?>, VmodlType> _byClass = new HashMap<>();

   private VmodlTypeMap() {
      try {
         Path base = Path.of(URI.create(ManagedObject.class.getProtectionDomain().getCodeSource()
               .getLocation().toString()));
         try (FileSystem jar = Files.isDirectory(base) ? null : FileSystems.newFileSystem(base);
               Stream<Path> files = Files.walk((jar == null ? base : jar.getPath("/")).resolve(ROOT.replace('.', '/')))) {
            files.map(Path::toString)
                  .filter(f -> f.endsWith(".class") && !f.contains("$"))
                  .forEach(f -> add(f.substring(f.lastIndexOf(ROOT.replace('.', '/')), f.length() - 6).replace('/', '.')));
         }
      } catch (Exception e) {
         throw new IllegalStateException("Cannot read the binding types.", e);
      }
   }

   /**
    * The type of the wire name, or null.
    */
   public VmodlType getVmodlType(String wsdlName) {
      Class<?> typeClass = _byName.get(wsdlName);
      return typeClass == null ? null : getVmodlType(typeClass);
   }

   /**
    * The type of the class: a binding type, an array, a reference or another value.
    */
   public synchronized VmodlType getVmodlType(Class<?> typeClass) {
      VmodlType type = _byClass.get(typeClass);
      if (type == null) {
         type = create(typeClass);
         _byClass.put(typeClass, type);
      }
      return type;
   }

   /**
    * The property that a method of this name reads (getX or isX gives x), or null.
    */
   static String propertyName(String methodName) {
      int prefix = methodName.startsWith("get") ? 3 : methodName.startsWith("is") ? 2 : 0;
      if (prefix == 0 || methodName.length() == prefix || !Character.isUpperCase(methodName.charAt(prefix))) {
         return null;
      }
      return Character.toLowerCase(methodName.charAt(prefix)) + methodName.substring(prefix + 1);
   }

   static boolean isBinding(Class<?> c) {
      return c.getName().startsWith(ROOT);
   }

   private VmodlType create(Class<?> c) {
      if (c.isArray()) {
         return new VmodlArrayType(c, getVmodlType(c.getComponentType()));
      }
      if (c == ManagedObjectReference.class) {
         return new VmodlType(c, "ManagedObjectReference", VmodlType.Kind.MOREF);
      }
      if (!isBinding(c) || c.isEnum() || c.isAnnotation()) {
         return new VmodlType(c, isBinding(c) ? wsdlName(c) : c.getSimpleName(), VmodlType.Kind.PRIMITIVE);
      }
      if (c.isInterface()) {
         return ManagedObject.class.isAssignableFrom(c) ? new ManagedObjectType(c, wsdlName(c))
               : new VmodlType(c, wsdlName(c), VmodlType.Kind.PRIMITIVE);
      }
      return new DataObjectType(c, wsdlName(c));
   }

   private static String wsdlName(Class<?> c) {
      if (c.getEnclosingClass() != null) {
         return wsdlName(c.getEnclosingClass()) + c.getSimpleName();
      }
      String[] parts = c.getName().substring(ROOT.length()).split("\\.");
      StringBuilder name = new StringBuilder();
      if (!"vim".equals(parts[0]) && !"vmodl".equals(parts[0])) {
         for (int i = 0; i < parts.length - 1; i++) {
            name.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
         }
      }
      return name.append(parts[parts.length - 1]).toString();
   }

   private void add(String className) {
      try {
         Class<?> typeClass = Class.forName(className, false, VmodlTypeMap.class.getClassLoader());
         _byName.put(wsdlName(typeClass), typeClass);
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }
}
