/*
 * Replication server whose name and pair setups come from its service's content. readPairs()
 * chains three remote calls. It reads the content, asks the content's site manager for the remote
 * site references, then asks each remote site for its server info and wraps it in an
 * HmsPairSetupImpl tied to this server.
 */
package com.vmware.srm.client.topology.impl.view.availability.hms;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.srm.client.topology.impl.view.availability.ExtensionServerImpl;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SiteManager;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;

public class HmsServerImpl extends ExtensionServerImpl<HmsService, HmsPairSetup> implements HmsServer {

   public HmsServerImpl(String guid, HmsService service, List<String> certificates, VcServer vc) {
      super(guid, service, certificates, vc);
   }

   @Override
   public Promise<String> getName() {
      return service().getContent().thenApply(ServiceInstanceContent::getSiteName);
   }

   @Override
   protected Promise<List<HmsPairSetup>> readPairs() {
      return service().getContent()
            .thenCompose(content -> {
               // The stub call takes this FuturePromise as its callback target. Returning it makes
               // the chain wait for the reply.
               FuturePromise<ManagedObjectReference[]> remoteSites = new FuturePromise<>();
               service().<SiteManager>createStub(content.getSiteManager()).getRemoteSiteList(remoteSites);
               return remoteSites;
            })
            .thenCompose(remoteSites -> Streams.from(Arrays.asList(remoteSites)).<HmsPairSetup>flatMap(ref -> {
               FuturePromise<RemoteServerInfo> info = new FuturePromise<>();
               service().<RemoteSite>createStub(ref).getServerInfo(info);
               // The site reference becomes the pair setup's pairServerVmomiRef, and this server
               // becomes its local server.
               return info.thenApply(i -> new HmsPairSetupImpl(this, ref, i));
            }).collect());
   }
}
