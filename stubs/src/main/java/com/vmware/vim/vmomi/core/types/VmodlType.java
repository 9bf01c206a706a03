// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

/**
 * A binding type and its name on the wire. Managed objects, data objects and arrays have their
 * own subclasses.
 */
public class VmodlType {

   /**
    * What a type describes; PRIMITIVE stands for any other value: strings, numbers, booleans,
    * enums, dates.
    */
   public enum Kind {
      MANAGED_OBJECT, DATA_OBJECT, ARRAY, MOREF, PRIMITIVE
   }

   private final Class<?> typeClass;
   private final String wsdlName;
   private final Kind kind;

   VmodlType(Class<?> typeClass, String wsdlName, Kind kind) {
      this.typeClass = typeClass;
      this.wsdlName = wsdlName;
      this.kind = kind;
   }

   @SuppressWarnings("rawtypes")
   public Class getTypeClass() {
      return typeClass;
   }

   public String getWsdlName() {
      return wsdlName;
   }

   public Kind getKind() {
      return kind;
   }

   @Override
   public String toString() {
      return wsdlName;
   }
}
