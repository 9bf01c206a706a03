/*
 * Recovery-server pair setup built from a remote site's RemoteSite.Info. It differs from the base
 * only in the exception it reports when no pair log-in has given a pair server.
 */
package com.vmware.srm.client.topology.impl.view.availability.srm;

import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.impl.common.SrmNotAuthenticatedException;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.vim.binding.dr.site.RemoteSite;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

public class SrmPairSetupImpl extends PairSetupImpl<SrmServer> implements SrmPairSetup {

   public SrmPairSetupImpl(SrmServer server, ManagedObjectReference remoteSite, RemoteSite.Info info) {
      super(server, remoteSite, info.uuid, info.name, info.vcGuid, info.vcName, URI.create(info.lookupUrl),
            info.lookupThumbprint);
   }

   @Override
   protected NotAuthenticated notLoggedIn() {
      // getPairServer then rejects with a GetPairFailedException caused by an
      // SrmNotAuthenticatedException instead of a plain NotAuthenticated. Because it is returned
      // as NotAuthenticated, it is a subclass of it, so ServerImpl.getStatus still sees it as
      // not_authenticated.
      return new SrmNotAuthenticatedException();
   }
}
