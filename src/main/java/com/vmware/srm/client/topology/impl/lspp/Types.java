package com.vmware.srm.client.topology.impl.lspp;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * The kinds of services that the lookup service lists.
 */
public final class Types {

   /**
    * A kind of service, with its product and type in the lookup service.
    */
   public enum LsppType {
      Sso("com.vmware.cis", "cs.identity"),
      Vc("com.vmware.cis", "vcenterserver"),
      Srm("com.vmware.dr", "vcDr"),
      Hms("com.vmware.vr", "vrms");

      private final String _product;
      private final String _type;

      LsppType(String product, String type) {
         _product = product;
         _type = type;
      }

      public ServiceRegistration.ServiceType getVmodlType() {
         return new ServiceRegistration.ServiceType(_product, _type);
      }

      /**
       * The kind of a service type, or null for another.
       */
      public static LsppType of(ServiceRegistration.ServiceType type) {
         for (LsppType t : values()) {
            if (t._product.equals(type.product) && t._type.equals(type.type)) {
               return t;
            }
         }
         return null;
      }
   }

   private Types() {
   }
}
