// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.managedObjectType;

import java.lang.reflect.AnnotatedElement;

/**
 * A property of a data object: its name, its type and, for a reference, the managed object type
 * that a managedObjectType annotation on its field or getter names.
 */
public class VmodlField {

   private final String name;
   private final Class<?> javaType;
   private final AnnotatedElement source;

   VmodlField(String name, Class<?> javaType, AnnotatedElement source) {
      this.name = name;
      this.javaType = javaType;
      this.source = source;
   }

   public String getName() {
      return name;
   }

   public VmodlType getType() {
      return VmodlTypeMap.Factory.getTypeMap().getVmodlType(javaType);
   }

   /**
    * The managed object type of a reference property, or null.
    */
   public ManagedObjectType getManagedObjectType() {
      managedObjectType annotation = source.getAnnotation(managedObjectType.class);
      if (annotation == null) {
         return null;
      }
      try {
         return (ManagedObjectType) VmodlTypeMap.Factory.getTypeMap().getVmodlType(
               Class.forName(annotation.value(), false, VmodlField.class.getClassLoader()));
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String toString() {
      return name;
   }
}
