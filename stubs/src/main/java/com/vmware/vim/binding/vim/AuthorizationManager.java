// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * A vCenter server's roles, and the privileges that a session's user holds on its entities.
 */
public interface AuthorizationManager extends ManagedObject {

   /**
    * A role: its id and its privilege ids.
    */
   class Role implements Serializable {
      private static final long serialVersionUID = 1L;

      public int roleId;
      public String[] privilege;

      public int getRoleId() {
         return roleId;
      }

      public String[] getPrivilege() {
         return privilege;
      }
   }

   /**
    * Whether a privilege is granted.
    */
   class PrivilegeAvailability implements Serializable {
      private static final long serialVersionUID = 1L;

      public String privId;
      public boolean isGranted;

      public String getPrivId() {
         return privId;
      }

      public boolean isIsGranted() {
         return isGranted;
      }
   }

   /**
    * The privileges asked for on an entity, in the order asked.
    */
   class EntityPrivilege implements Serializable {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference entity;
      public PrivilegeAvailability[] privAvailability;

      public ManagedObjectReference getEntity() {
         return entity;
      }

      public PrivilegeAvailability[] getPrivAvailability() {
         return privAvailability;
      }
   }

   void getRoleList(Future<Role[]> result);

   /**
    * Whether the user of the session holds each privilege on the entity.
    */
   void hasPrivilegeOnEntity(ManagedObjectReference entity, String sessionId, String[] privId,
         Future<boolean[]> result);

   void hasPrivilegeOnEntities(ManagedObjectReference[] entity, String sessionId, String[] privId,
         Future<EntityPrivilege[]> result);
}
