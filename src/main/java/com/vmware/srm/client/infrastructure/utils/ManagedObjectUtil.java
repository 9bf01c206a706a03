package com.vmware.srm.client.infrastructure.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class ManagedObjectUtil {
   private static final String DATACENTER_FOLDER_VALUE = "group-d";

   /**
    * checks if two ManagedObjectReference are equal
    */
   public static Boolean areEqual(
         ManagedObjectReference object1,
         ManagedObjectReference object2) {
      // Two null references compare as not equal, as does a null paired with any moref.
      if (object1 != null && object2 != null) {
         return object1.equals(object2);
      }

      return false;
   }

   public static <T extends ManagedObject> Class<T> getType(ManagedObjectReference moRef) {
      if (moRef == null) {
         return null;
      }

      String type = moRef.getType();
      return getType(type);
   }

   /**
    * A blank type name gives null, and a non-blank name unknown to the VMODL type map throws
    * RuntimeException.
    */
   public static <T> Class<T> getType(String type) {
      if (StringUtils.isBlank(type)) {
         return null;
      }

      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      if (vmodlType == null) {
         throw new RuntimeException("Type '" + type + "' not found.");
      }

      return vmodlType.getTypeClass();
   }

   /**
    * Checks that an Entity is of a particular Type.
    */
   public static boolean isOfType(ManagedObjectReference entity, Class<?> clazz) {
      Validate.notNull(entity, "entity");
      Validate.notNull(clazz, "clazz");

      // A moref with a blank type makes getType return null, and isAssignableFrom then throws
      // NullPointerException.
      Class<? extends ManagedObject> moClass = getType(entity);
      return clazz.isAssignableFrom(moClass);
   }

   /**
    * Finds MoRef by value.
    *
    * @param morefs     Morefs to search in.
    * @param value      Moref value.
    * @param <T>        MoRef type.
    * @return           MoRef if found, null otherwise
    */
   public static <T extends ManagedObjectReference> T getByValue(T[] morefs, String value) {
      Validate.notNull(morefs);
      Validate.notEmpty(value, "moref value is not empty");

      // Returns the first match, so the elements and their values must be non-null.
      for (T moref : morefs) {
         if (moref.getValue().equals(value)) {
            return moref;
         }
      }

      return null;
   }

   /**
    * Checks if we are dealing with a datacenter folder
    */
   public static boolean isDatacenterFolder(ManagedObjectReference entity) {
      // Folder values are matched by substring, so any folder whose value contains "group-d"
      // counts.
      return isOfType(entity, Folder.class) && entity.getValue().contains(DATACENTER_FOLDER_VALUE);
   }

   public static String getTypeWsdlName(Class<?> clazz) {
      // Classes unknown to the type map give null.
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(clazz);
      return vmodlType != null ? vmodlType.getWsdlName() : null;
   }

   public static String getLocalizedEntityType(String rawType) {
      // "Datastore" looks up "Datastore.text", and the two compute resource types map to the
      // cluster and host labels instead. A null rawType throws NullPointerException at the switch.
      String formattedRawType = String.format("%s.text", rawType);
      String retVal;

      switch (rawType) {
         case "ClusterComputeResource":
            retVal = L10N.localize("Cluster.text");
            break;
         case "ComputeResource":
            retVal = L10N.localize("Host.text");
            break;
         default:
            retVal = L10N.localize(formattedRawType);
            break;
      }

      // No localization found for the type, fall back to the generic entity label
      if (formattedRawType.equals(retVal)) {
         retVal = L10N.localize("entity.text");
      }
      return retVal;
   }

   /**
    * Gets vim.mo.name by ManagedObjectReference.
    */
   public static Promise<String> getName(ServersView view, ManagedObjectReference entity) {
      Promise<String> namePromise = PCUtil.tryRetrieveProperty(view, entity, "name");

      return namePromise.thenApply(name -> {
         if (name != null) {
            return name;
         }

         // Name could not be retrieved, return a placeholder message with the moref value
         return L10N.localize("nameNotFound", entity.getValue());
      });
   }

}
