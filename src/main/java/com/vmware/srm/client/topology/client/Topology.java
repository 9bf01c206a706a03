package com.vmware.srm.client.topology.client;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;

/**
 * A user's servers: the vCenter, recovery and replication servers of the site, logged in with
 * the user's token, and their pairs.
 */
public interface Topology {

   /**
    * A remote log-in request: the pair server it logs in, and the UI location to return to.
    */
   final class RemoteLoginServerData {
      private final String _pairServerGuid;
      private final String _redirectUrl;

      public RemoteLoginServerData(String pairServerGuid, String redirectUrl) {
         _pairServerGuid = pairServerGuid;
         _redirectUrl = redirectUrl;
      }

      public String getPairServerGuid() {
         return _pairServerGuid;
      }

      public String getRedirectUrl() {
         return _redirectUrl;
      }
   }

   /**
    * The one view of the servers; it is also a VcServersView, SrmServersView, HmsServersView and
    * ExtensionServersView.
    */
   <V extends ServersView> V getView();

   /**
    * Whether the topology is built and not yet destroyed.
    */
   boolean isAuthenticated();

   /**
    * Logs the pair server of the pair setup and its vCenter in, as the user of the pair's site
    * with this password; the pair setup then gives that server.
    */
   Promise<?> loginPair(PairSetup<?> pairSetup, String user, String password);

   /**
    * Logs the pair server of the pair setup and its vCenter in with the token of the pair's site
    * that the remote log-in of the request gave; the refresh data renew the token.
    */
   Promise<?> loginPair(String requestId, PairSetup<?> pairSetup, SamlToken token,
         TokenProvider.RefreshData refreshData);

   void setRemoteLoginServer(String requestId, RemoteLoginServerData data);

   /**
    * The data of a remote log-in request of this topology, or null.
    */
   RemoteLoginServerData getRemoteLoginServer(String requestId);
}
