// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

/**
 * The references of a vCenter server's service objects and what it says about itself.
 */
public class ServiceInstanceContent implements Serializable {

   private static final long serialVersionUID = 1L;

   public AboutInfo about;
   public ManagedObjectReference propertyCollector;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference rootFolder;
   public ManagedObjectReference authorizationManager;
   public ManagedObjectReference localizationManager;

   public AboutInfo getAbout() {
      return about;
   }

   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public ManagedObjectReference getLocalizationManager() {
      return localizationManager;
   }
}
