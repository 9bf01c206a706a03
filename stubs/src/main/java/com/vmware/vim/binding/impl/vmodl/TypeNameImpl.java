// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlType;

/**
 * The wire name of a type of the type map.
 */
public class TypeNameImpl implements TypeName {

   private static final long serialVersionUID = 1L;

   private final String name;

   public TypeNameImpl(VmodlType type) {
      name = type.getWsdlName();
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }
}
