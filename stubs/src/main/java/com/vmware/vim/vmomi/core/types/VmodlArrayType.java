// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

/**
 * An array of a binding type.
 */
public final class VmodlArrayType extends VmodlType {

   private final VmodlType componentType;

   VmodlArrayType(Class<?> typeClass, VmodlType componentType) {
      super(typeClass, componentType.getWsdlName() + "[]", Kind.ARRAY);
      this.componentType = componentType;
   }

   public VmodlType getComponentType() {
      return componentType;
   }
}
