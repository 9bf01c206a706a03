/*
 * Logs the user into a paired server identified by the guid in LoginServerData. If the view
 * already resolves that server, nothing is done and an empty result is returned. If the lookup
 * fails with ServerByPairSetupException, the first pair setup whose cause is NotAuthenticated is
 * logged in through the Topology with the given user and password. When no pair qualifies, a
 * localized error is returned; any other lookup failure is passed on unchanged.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.data.LoginServerData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.GetTopology;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

@DrInputType(LoginServerData.class)
public class PairLoginDataHandler
   implements FreeRequestHandler
{
   @Override
   public Promise<DrData> handle(DrData input, FreeRequestContext context)
   {
      LoginServerData loginData = (LoginServerData)input;

      // The context must be a GetTopology and its view an ExtensionServersView; any other type
      // throws ClassCastException before a Promise exists.
      Topology topology = ((GetTopology) context).get();

      ExtensionServersView view =
         (ExtensionServersView)context.view();

      return loginToVc(view, loginData, topology);
   }

   private Promise<DrData> loginToVc(ServersView view,
                                     LoginServerData loginData,
                                     Topology topology) {

      // materialize turns a failed lookup into a result whose error can be inspected, instead of
      // letting the failure propagate.
      return view.getServerBy(loginData.getGuid())
                 .materialize()
                 .thenCompose(serverResult -> {
                     if (serverResult.isSuccessful()) {
                         // A server that the view already resolves needs no login.
                         return Promises.resolve(DrData.EMPTY);
                     }

                     if (serverResult.getError() instanceof ExtensionServersView.ServerByPairSetupException) {
                         ExtensionServersView.ServerByPairSetupException sbpsExc =
                             (ExtensionServersView.ServerByPairSetupException)(serverResult.getError());
                         // There is ServerByPairSetupException.
                         // This means that there are pairs, but none logged in yet.
                         // Now we check for NotAuthenticated exception to find out
                         // which pair to use.

                         PairSetup<?> ps = pick(sbpsExc);
                         if (ps == null) {
                             return Promises.<DrData>reject(
                                 new RuntimeException(
                                     L10N.localize("noEligiblePairSetup", loginData.getGuid())
                                 )
                             );
                         }
                         // The result of loginPair is discarded; success maps to DrData.EMPTY and
                         // a failure propagates as a rejection.
                         return topology.loginPair(ps, loginData.getUser(), loginData.getPassword())
                                        .thenApply(unused -> DrData.EMPTY);
                     }
                     else {
                         return Promises.reject(serverResult.getError());
                     }
                 });
   }

   /**
    * The iteration order of getPairSetups decides which of several unauthenticated pairs is
    * chosen. Pairs that failed for any other cause are skipped, and null means no pair qualifies.
    */
   private PairSetup<?> pick(ExtensionServersView.ServerByPairSetupException sbpsExc) {
       for(PairSetup<?> ps: sbpsExc.getPairSetups()) {
           Exception cause = sbpsExc.getCause(ps);
           if (cause instanceof NotAuthenticated) {
               return ps;
           }
       }
       return null;
   }
}
