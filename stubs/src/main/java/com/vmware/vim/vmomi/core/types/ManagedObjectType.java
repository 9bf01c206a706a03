// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.Future;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A managed object's binding interface. Its properties are its accessors, inherited ones
 * included: getX() or isX() methods, and the asynchronous getX(Future&lt;T&gt;) and isX(Future&lt;T&gt;),
 * whose type is T.
 */
public final class ManagedObjectType extends VmodlType {

   private Map<String, ManagedProperty> properties;

   ManagedObjectType(Class<?> typeClass, String wsdlName) {
      super(typeClass, wsdlName, Kind.MANAGED_OBJECT);
   }

   public ManagedProperty[] getManagedProperties() {
      return properties().values().toArray(new ManagedProperty[0]);
   }

   /**
    * The property of the name, or null.
    */
   public ManagedProperty getManagedProperty(String name) {
      return properties().get(name);
   }

   private synchronized Map<String, ManagedProperty> properties() {
      if (properties == null) {
         properties = new LinkedHashMap<>();
         for (Method m : getTypeClass().getMethods()) {
            String name = VmodlTypeMap.propertyName(m.getName());
            Class<?>[] params = m.getParameterTypes();
            if (name == null) {
               continue;
            }
            if (params.length == 0 && m.getReturnType() != void.class) {
               properties.put(name, new ManagedProperty(name, m.getReturnType(), m));
            } else if (params.length == 1 && params[0] == Future.class) {
               Type arg = ((ParameterizedType) m.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
               properties.put(name, new ManagedProperty(name, arg instanceof Class ? (Class<?>) arg : Object.class, m));
            }
         }
      }
      return properties;
   }
}
