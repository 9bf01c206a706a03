package com.vmware.srm.client.infrastructure.common;

import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

/**
 * Models roles related business logic, mostly role retrieving.
 */
public class RoleListHelper {
   /**
    * Picks the local or peer VC from the request context, then reads its roles. Nothing is fetched
    * until that VC lookup completes.
    */
   static public Promise<AuthorizationManager.Role[]> getRoles(SrmRequestContext context, boolean peer) {
      return TopologyUtil.getVc(context, peer).thenCompose(
         v -> getRoles(context.view(), v));
   }

   /**
    * Finds the VC by its server GUID in the given view, then reads its roles from that VC.
    */
   static public Promise<AuthorizationManager.Role[]> getRoles(SrmServersView view, String vcServerGuid) {
      return TopologyUtil.getVc(view, vcServerGuid, false).thenCompose(
         v -> getRoles(view, v));
   }

   /**
    * Reads the roles through the given VC's own service, without looking the VC up again.
    */
   static public Promise<AuthorizationManager.Role[]> getRoles(SrmServersView view, VcServer vc) {
      // Reads the "roleList" property of the VC authorization manager
      return vc.service().getContent().thenCompose(
         vcSiContent -> PCUtil.retrieveProperty(view, vcSiContent.authorizationManager, "roleList"));
   }
}
