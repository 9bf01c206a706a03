// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * A data object's binding class. Its properties are the public fields and getters that binding
 * classes declare.
 */
public final class DataObjectType extends VmodlType {

   private Map<String, VmodlField> properties;

   DataObjectType(Class<?> typeClass, String wsdlName) {
      super(typeClass, wsdlName, Kind.DATA_OBJECT);
   }

   /**
    * The property of the name, or null.
    */
   public VmodlField getProperty(String name) {
      return properties().get(name);
   }

   private synchronized Map<String, VmodlField> properties() {
      if (properties == null) {
         properties = new HashMap<>();
         for (Method m : getTypeClass().getMethods()) {
            String name = VmodlTypeMap.propertyName(m.getName());
            if (name != null && m.getParameterCount() == 0 && m.getReturnType() != void.class
                  && !Modifier.isStatic(m.getModifiers()) && VmodlTypeMap.isBinding(m.getDeclaringClass())) {
               properties.put(name, new VmodlField(name, m.getReturnType(), m));
            }
         }
         for (Field f : getTypeClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && VmodlTypeMap.isBinding(f.getDeclaringClass())) {
               properties.put(f.getName(), new VmodlField(f.getName(), f.getType(), f));
            }
         }
      }
      return properties;
   }
}
