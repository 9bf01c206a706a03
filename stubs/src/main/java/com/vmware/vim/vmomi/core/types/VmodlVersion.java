// Stand-in for the SDK class of the same name.
package com.vmware.vim.vmomi.core.types;

import java.io.Serializable;

/**
 * A version of a server's API, by name.
 */
public final class VmodlVersion implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String name;

   public VmodlVersion(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof VmodlVersion && name.equals(((VmodlVersion) obj).name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
