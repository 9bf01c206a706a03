/*
 * Recognizes vCenter folder references by the value of the managed object reference, and builds a
 * reference to the root folder. Each check first requires the reference to be of type Folder and
 * then tests its value. Only the root check compares the whole value; the others look for the
 * prefix anywhere in it.
 */
package com.vmware.srm.client.infrastructure.utils;

import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * VC vmodl utility methods
 */
public class VcVmodlUtil {
   private static final String VM_FOLDER_VALUE = "group-v";
   private static final String NETWORK_FOLDER_VALUE = "group-n";
   private static final String HOST_FOLDER_VALUE = "group-h";
   private static final String DATASTORE_FOLDER_VALUE = "group-s";
   private static final String DATACENTER_FOLDER_VALUE = "group-d";
   private static final String VC_CLIENT_FOLDER_ROOT_NAME = "group-d1";

   /**
    * True only for a Folder whose value is exactly group-d1, so a Folder valued group-d12 fails
    * here.
    */
   public static boolean isRootFolder(ManagedObjectReference entity) {
      return ManagedObjectUtil.isOfType(entity, Folder.class)
         && entity.getValue().equals(VC_CLIENT_FOLDER_ROOT_NAME);
   }

   /**
    * Builds a Folder reference with value group-d1 on the given server; isRootFolder returns true
    * for it.
    */
   public static ManagedObjectReference getRootFolder(String serverGuid) {
      return ClientUtils.createMoRef("Folder", VC_CLIENT_FOLDER_ROOT_NAME, serverGuid);
   }

   public static boolean isNetworkFolder(ManagedObjectReference entity) {
      return ManagedObjectUtil.isOfType(entity, Folder.class) &&
         entity.getValue().contains(NETWORK_FOLDER_VALUE);
   }

   public static boolean isHostFolder(ManagedObjectReference entity) {
      return ManagedObjectUtil.isOfType(entity, Folder.class) &&
         entity.getValue().contains(HOST_FOLDER_VALUE);
   }

   public static boolean isStorageFolder(ManagedObjectReference entity) {
      return ManagedObjectUtil.isOfType(entity, Folder.class) &&
         entity.getValue().contains(DATASTORE_FOLDER_VALUE);
   }

   /**
    * This is a substring match, so the root folder group-d1 also counts as a datacenter folder, as
    * does any value containing group-d.
    */
   public static boolean isDatacenterFolder(ManagedObjectReference entity) {
      return ManagedObjectUtil.isOfType(entity, Folder.class) &&
         entity.getValue().contains(DATACENTER_FOLDER_VALUE);
   }

   public static boolean isVmFolder(ManagedObjectReference entity) {
      return ManagedObjectUtil.isOfType(entity, Folder.class) &&
         entity.getValue().contains(VM_FOLDER_VALUE);
   }
}
