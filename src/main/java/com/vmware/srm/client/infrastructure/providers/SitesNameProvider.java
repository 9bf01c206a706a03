/*
 * Static helpers for reading the local and paired site names in one property collector query.
 * getPropertySpecs and getObjectSpecs describe the query: it starts at a service instance and
 * traverses through the site manager to its remote site list. The caller runs the query, and
 * getResult then reads the returned objects into a SitesNamesResult. The three steps share no
 * state, so the caller must pair the specs with the object spec and pass the matching result.
 */
package com.vmware.srm.client.infrastructure.providers;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve local and paired sites names
 */
public class SitesNameProvider {
   private static final Logger LOGGER = LoggerFactory.getLogger(SitesNameProvider.class);

   /**
    * Each field stays null when the matching object is missing from the result, so callers must
    * handle a site with no pairing or an incomplete answer.
    */
   public static final class SitesNamesResult {
      public String localSiteName  = null;
      public String remoteSiteName = null;
      public MoRefData localSiteRef = null;
      public MoRefData remoteSiteRef = null;
   }

   /**
    * Defines PropertySpecs needed to retrieve sites names
    */
   public static List<PropertyCollector.PropertySpec> getPropertySpecs() {
      List<PropertyCollector.PropertySpec> result = new ArrayList<PropertyCollector.PropertySpec>();
      // The service instance gives the local site name, and each remote site gives its name and
      // uuid; getResult reads exactly these properties.
      result.add(PCUtil.createPropertySpec("DrServiceInstance",
                                    SERVICE_INSTANCE.CONTENT_.SITE_NAME));
      result.add(PCUtil.createPropertySpec("DrSiteRemoteSite",
                                   "name",
                                   "uuid"));
      return result;
   }

   /**
    * Defines ObjectSpecs needed to retrieve sites names
    */
   public static PropertyCollector.ObjectSpec getObjectSpecs(ManagedObjectReference serviceInstanceRef) {

      ObjectSpecBuilder builder = new ObjectSpecBuilder(
              serviceInstanceRef, false);

      builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER, true)
             .traverseTo("remoteSiteList");
      return builder.build();
   }

   /**
    * Retrieves the sites names from PC result
    */
   public static SitesNamesResult getResult(PcResult pcResult) {
      SitesNamesResult result = new SitesNamesResult();
      // If the result holds several remote sites, each overwrites the previous one, so only the
      // last in iteration order is returned.
      for (ManagedObjectReference moRef : pcResult.getMoRefs()) {
         if ("DrServiceInstance".equals(moRef.getType())) {
            result.localSiteName = pcResult.getProperty(
                    moRef,
                    SERVICE_INSTANCE.CONTENT_.SITE_NAME);
            result.localSiteRef = new MoRefData(moRef);
            LOGGER.trace("Local site [{}], name: {}.",
                     moRef,
                     result.localSiteName);
         } else if ("DrSiteRemoteSite".equals(moRef.getType())) {
            result.remoteSiteName = pcResult.getProperty(
                    moRef,
                    "name");
            // The remote reference is a new DrServiceInstance reference built from the remote
            // site's uuid property, not the DrSiteRemoteSite reference that was returned.
            result.remoteSiteRef = new MoRefData(ClientUtils.createMoRef("DrServiceInstance", "DrServiceInstance",
                    pcResult.getProperty(
                            moRef,
                            "uuid")));
            LOGGER.trace("Remote site [{}], name: {}.",
                     moRef,
                     result.remoteSiteName);
         }
      }
      return result;
   }
}
