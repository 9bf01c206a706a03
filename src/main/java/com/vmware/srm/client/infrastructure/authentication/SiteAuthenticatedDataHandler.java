/*
 * Resolves a paired server GUID into a SiteAuthenticatedData naming the host to use as the site
 * and saying whether that site is already authenticated. handle unpacks the request and passes the
 * view and pair GUID to checkVcSite. checkVcSite looks the server up asynchronously and turns
 * every outcome, success or failure, into either a result or a thrown runtime exception inside one
 * callback.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.authentication.data.ServerGuidData;
import com.vmware.srm.client.infrastructure.authentication.data.SiteAuthenticatedData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

/**
 * Obtains SiteAuthenticatedData for outgoing request data.
 * Constructs SiteAuthenticatedData from a Server entity.
 */
@DrInputType(ServerGuidData.class)
public class SiteAuthenticatedDataHandler implements FreeRequestHandler {
   @Override
   public Promise<SiteAuthenticatedData> handle(final DrData data, final FreeRequestContext context) {
      // The cast relies on the DrInputType annotation mapping this handler's input to
      // ServerGuidData; only the pair GUID is read from it.
      final ServerGuidData guidData = (ServerGuidData) data;
      final String pairServerGuid = guidData.getPairServerGuid();

      final ServersView view = context.view();
      return checkVcSite(view, pairServerGuid);
   }

   private Promise<SiteAuthenticatedData> checkVcSite(
         final ServersView view,
         final String pairServerGuid) {

      // materialize lets the callback see a failed lookup as a result object, so a lookup error
      // can still yield an unauthenticated result instead of only an exception.
      return view.getServerBy(pairServerGuid)
            .materialize()
            .thenApply(serverResult -> {
               if (serverResult.isSuccessful()) {
                  // For an extension server the host comes from its vCenter URL rather than its
                  // own URL; both success branches report the site as authenticated with a null
                  // server name.
                  if (serverResult.getResult() instanceof ExtensionServer<?>) {
                     final ExtensionServer<?> server =
                           (ExtensionServer<?>) serverResult.getResult();
                     final String host = server.vc().url().getHost();

                     return new SiteAuthenticatedData(host, null, true);
                  } else {
                     final Server<?> server = serverResult.getResult();
                     final String host = server.url().getHost();

                     return new SiteAuthenticatedData(host, null, true);
                  }
               } else {
                  // A pair-setup lookup failure is scanned in pair-setup order, and the first
                  // setup whose cause is NotAuthenticated wins, reporting that setup's pair VC
                  // name as an unauthenticated site.
                  if (serverResult.getError() instanceof ExtensionServersView.ServerByPairSetupException) {
                     final ExtensionServersView.ServerByPairSetupException sbpsExc =
                           (ExtensionServersView.ServerByPairSetupException) serverResult.getError();

                     for (PairSetup<?> ps : sbpsExc.getPairSetups()) {
                        final Throwable cause = sbpsExc.getCause(ps);

                        if (cause instanceof NotAuthenticated) {
                           return new SiteAuthenticatedData(ps.pairVcName(), null, false);
                        }
                     }

                     // Reached when no pair setup failed for lack of authentication, so there is
                     // no site to offer for login; the localized message includes the requested
                     // GUID.
                     throw new RuntimeException(
                           L10N.localize("noEligiblePairSetup", pairServerGuid)
                     );
                  } else {
                     // Any other lookup error is rethrown as a runtime exception through
                     // Exceptions.getRuntimeException.
                     throw Exceptions.getRuntimeException(serverResult.getError());
                  }
               }
            });
   }
}
