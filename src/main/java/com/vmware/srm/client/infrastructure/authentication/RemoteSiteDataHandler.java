/*
 * Answers a request carrying a server GUID and a pair-server GUID with whether the paired server
 * is logged in. handle unpacks the two GUIDs and takes the servers view from the request context.
 * checkVcSite looks up the pair server there and, when it is found, maps its status to an
 * authenticated flag through verifyServerAuthenticated. When the lookup fails because of pair
 * setups, a NotAuthenticated cause tied to the local server's vCenter still gives an
 * unauthenticated result instead of an error.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.data.RemoteSiteData;
import com.vmware.srm.client.infrastructure.authentication.data.ServerGuidData;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

import org.apache.commons.lang.Validate;

@DrInputType(ServerGuidData.class)
public class RemoteSiteDataHandler implements FreeRequestHandler {
	@Override
	public Promise<RemoteSiteData> handle(DrData input, FreeRequestContext context) {
		// The cast relies on the DrInputType annotation declaring ServerGuidData as this handler's
		// input; any other input type fails with ClassCastException.
		ServerGuidData data = (ServerGuidData) input;
		String serverGuid = data.getServerGuid();
		String pairServerGuid = data.getPairServerGuid();
		ServersView view = context.view();
		return checkVcSite(view, serverGuid, pairServerGuid);
	}

	private Promise<RemoteSiteData> checkVcSite(ServersView view, String serverGuid,
			String pairServerGuid) {
		// materialize turns a failed lookup into a result, so both outcomes reach the same lambda
		// and a failure can be inspected instead of being passed on directly.
		return view.getServerBy(pairServerGuid).materialize()
				.thenCompose(serverResult -> {
					if (serverResult.isSuccessful()) {
						return verifyServerAuthenticated((Server<?>) serverResult.getResult())
								.thenApply(authenticated -> new RemoteSiteData(pairServerGuid, authenticated, serverGuid));
					} else {
						Exception error = serverResult.getError();
						if (error instanceof ExtensionServersView.ServerByPairSetupException) {
							ExtensionServersView.ServerByPairSetupException sbpsExc =
									(ExtensionServersView.ServerByPairSetupException) error;

							Exception lastExc = null;
							// Scans every pair setup. lastExc keeps the cause of the most recent
							// setup whose vCenter GUID equals serverGuid, and once that cause is
							// NotAuthenticated the loop stops with authenticated=false. Example:
							// setup A on another vCenter and setup B matching with a
							// NotAuthenticated cause resolve false; a single matching setup with
							// any other cause rejects with that cause.
							for (PairSetup<?> ps : sbpsExc.getPairSetups()) {
								if (serverGuid.equals(ps.server().vc().guid())) {
									lastExc = sbpsExc.getCause(ps);
								}
								if (lastExc instanceof NotAuthenticated) {
									return Promises.resolve(new RemoteSiteData(pairServerGuid, false, serverGuid));
								}
							}
							// No setup matched serverGuid, so there is no cause to report, and a
							// localized message naming the pair GUID is used instead.
							if (lastExc == null) {
								return Promises.reject(new RuntimeException(
										L10N.localize("noEligiblePairSetup", pairServerGuid)));
							}
							return Promises.reject(lastExc);

						} else {
							return Promises.reject(serverResult.getError());
						}
					}
				});
	}

	private Promise<Boolean> verifyServerAuthenticated(Server<?> server) {
		Validate.notNull(server, "server");
		return server.getStatus().thenApply(status -> {
			// ok and not_authenticated become the flag. Connection, SSL and internal-error
			// statuses throw, which rejects the promise that checkVcSite returns.
			switch (status) {
				case ok:
					return true;
				case not_authenticated:
					return false;
				case no_connection:
				case ssl_error:
					throw ExceptionUtil.getNoConnectionError(server.url());
				case internal_error:
					throw ExceptionUtil.getRuntimeException("internalServerError");
				default:
					throw new IllegalArgumentException("Unknown 'status' value: " + status);
			}
		});
	}
}
