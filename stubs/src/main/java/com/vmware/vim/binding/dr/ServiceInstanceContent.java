// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

import java.io.Serializable;

/**
 * A recovery server's site name and the references of its service objects.
 */
public class ServiceInstanceContent implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * These fields are final and set only by the constructor, unlike the SDK's data object, which
    * has a no-argument constructor and a setter for each property.
    */
   private final String siteName;
   private final ManagedObjectReference sessionManager;
   private final ManagedObjectReference siteManager;
   private final ManagedObjectReference propertyCollector;

   public ServiceInstanceContent(String siteName, ManagedObjectReference sessionManager,
         ManagedObjectReference siteManager, ManagedObjectReference propertyCollector) {
      this.siteName = siteName;
      this.sessionManager = sessionManager;
      this.siteManager = siteManager;
      this.propertyCollector = propertyCollector;
   }

   public String getSiteName() {
      return siteName;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   @managedObjectType("com.vmware.vim.binding.dr.SiteManager")
   public ManagedObjectReference getSiteManager() {
      return siteManager;
   }

   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }
}
