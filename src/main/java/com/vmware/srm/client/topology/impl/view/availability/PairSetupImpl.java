package com.vmware.srm.client.topology.impl.view.availability;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * A pair setup as the local server's remote site describes it: the pair server, its vCenter and
 * the lookup service of its site. The pair server is given once a pair log-in has logged it in.
 */
public class PairSetupImpl<S extends ExtensionServer<?>> implements PairSetup<S> {

   private final S _server;
   private final ManagedObjectReference _pairServerVmomiRef;
   private final String _pairServerGuid;
   private final String _pairServerName;
   private final String _pairVcGuid;
   private final String _pairVcName;
   private final URI _pairLsppUrl;
   private final String _pairLsppThumbprint;
   private volatile S _pairServer;

   /**
    * @param pairServerVmomiRef the local server's object of the remote site
    */
   public PairSetupImpl(S server, ManagedObjectReference pairServerVmomiRef, String pairServerGuid,
         String pairServerName, String pairVcGuid, String pairVcName, URI pairLsppUrl, String pairLsppThumbprint) {
      _server = server;
      _pairServerVmomiRef = pairServerVmomiRef;
      _pairServerGuid = pairServerGuid;
      _pairServerName = pairServerName;
      _pairVcGuid = pairVcGuid;
      _pairVcName = pairVcName;
      _pairLsppUrl = pairLsppUrl;
      _pairLsppThumbprint = pairLsppThumbprint;
   }

   @Override
   public S server() {
      return _server;
   }

   /**
    * The pair server that a pair log-in gave; else rejects with ExtensionServer.GetPairFailedException
    * caused by notLoggedIn().
    */
   @Override
   public Promise<S> getPairServer() {
      S pairServer = _pairServer;
      return pairServer != null ? Promises.resolve(pairServer)
            : Promises.reject(new ExtensionServer.GetPairFailedException(_pairServerGuid, notLoggedIn()));
   }

   /**
    * @param pairServer the logged-in pair server, of this pair setup's kind
    */
   @SuppressWarnings("unchecked")
   public void setPairServer(ExtensionServer<?> pairServer) {
      _pairServer = (S) pairServer;
   }

   @Override
   public String pairServerGuid() {
      return _pairServerGuid;
   }

   @Override
   public String pairServerName() {
      return _pairServerName;
   }

   @Override
   public String pairVcGuid() {
      return _pairVcGuid;
   }

   @Override
   public String pairVcName() {
      return _pairVcName;
   }

   @Override
   public ManagedObjectReference pairServerVmomiRef() {
      return _pairServerVmomiRef;
   }

   public URI pairLsppUrl() {
      return _pairLsppUrl;
   }

   public String pairLsppThumbprint() {
      return _pairLsppThumbprint;
   }

   @Override
   public String toString() {
      return _server.guid() + " - " + _pairServerGuid;
   }

   protected NotAuthenticated notLoggedIn() {
      return new NotAuthenticated();
   }
}
