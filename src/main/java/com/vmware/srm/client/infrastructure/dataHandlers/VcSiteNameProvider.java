/*
 * Builds a VcSiteName for an extension server's vCenter in two chained asynchronous steps. The
 * first step fetches the vCenter name, and the second fetches the service content, whose root
 * folder supplies the reference. The three single-site handlers in this package all delegate here.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.dataHandlers.data.VcSiteName;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcSiteNameProvider {

   private static final Logger LOGGER = LoggerFactory.getLogger(VcSiteNameProvider.class);

   public static Promise<VcSiteName> getVcName(ExtensionServer extensionServer) {
      LOGGER.debug("Getting local VCenter server name and moRef for: [{}].", extensionServer.guid());
      VcServer vcServer = extensionServer.vc();
      
      // The steps run in sequence: the content request is made only after the name has resolved,
      // and one VcSiteName object is filled by both steps before it is returned.
      return vcServer.getName().thenCompose(name -> {
         VcSiteName vcSiteName = new VcSiteName();
         vcSiteName.setSiteName(name);
         return vcServer.service().getContent().thenApply(ServiceInstanceContent::getRootFolder).thenApply(ref -> {
            vcSiteName.setRootFolderRef(new MoRefData(ref));
            return vcSiteName;
         });
      });
   }

}
