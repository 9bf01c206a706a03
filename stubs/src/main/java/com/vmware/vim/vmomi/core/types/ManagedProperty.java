// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Method;

/**
 * A property of a managed object, read by its accessor method of the binding interface.
 */
public final class ManagedProperty extends VmodlField {

   /**
    * The binding method that reads the property.
    */
   public static final class Accessor {
      private final Method method;

      Accessor(Method method) {
         this.method = method;
      }

      public Method getMethod() {
         return method;
      }
   }

   private final Accessor accessor;

   ManagedProperty(String name, Class<?> javaType, Method method) {
      super(name, javaType, method);
      accessor = new Accessor(method);
   }

   public Accessor getAccessor() {
      return accessor;
   }
}
