/*
 * Recovery server whose name and pair setups come from its service's content. readPairs() reads
 * the content, asks its site manager for the remote site references, then reads each site's info
 * into an SrmPairSetupImpl tied to this server. getPair() exposes only the first of these pair
 * setups.
 */
package com.vmware.srm.client.topology.impl.view.availability.srm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.view.availability.ExtensionServerImpl;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.SiteManager;
import com.vmware.vim.binding.dr.site.RemoteSite;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;

public class SrmServerImpl extends ExtensionServerImpl<SrmService, SrmPairSetup> implements SrmServer {

   public SrmServerImpl(String guid, SrmService service, List<String> certificates, VcServer vc) {
      super(guid, service, certificates, vc);
   }

   @Override
   public Promise<String> getName() {
      return service().getContent().thenApply(ServiceInstanceContent::getSiteName);
   }

   @Override
   public Promise<SrmPairSetup> getPair() {
      // All pair setups are read and only the first is kept. With none, the promise resolves to
      // null rather than rejecting, so callers must check for null.
      return getPairs().collect().thenApply(pairs -> pairs.isEmpty() ? null : pairs.get(0));
   }

   @Override
   protected Promise<List<SrmPairSetup>> readPairs() {
      return service().getContent()
            .thenCompose(content -> {
               // The stub fills this FuturePromise through its callback. Returning it makes the
               // next step wait for the remote site list.
               FuturePromise<ManagedObjectReference[]> remoteSites = new FuturePromise<>();
               service().<SiteManager>createStub(content.getSiteManager()).getRemoteSiteList(remoteSites);
               return remoteSites;
            })
            .thenCompose(remoteSites -> Streams.from(Arrays.asList(remoteSites)).<SrmPairSetup>flatMap(ref -> {
               FuturePromise<RemoteSite.Info> info = new FuturePromise<>();
               service().<RemoteSite>createStub(ref).getInfo(info);
               // The site reference becomes the pair setup's pairServerVmomiRef, and this server
               // becomes its local server.
               return info.thenApply(i -> new SrmPairSetupImpl(this, ref, i));
            }).collect());
   }
}
