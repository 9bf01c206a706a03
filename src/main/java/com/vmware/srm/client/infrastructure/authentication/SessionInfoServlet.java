/*
 * Answers POST requests with whether the caller's HTTP session is authenticated and, if it is, the
 * session's user name. The request must pass the CSRF check first. The answer is produced
 * asynchronously by an AsyncController, limited by the configured response timeout.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.data.SessionStatusData;
import com.vmware.srm.client.infrastructure.http.AsyncController;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionInfoServlet extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// When enforce returns false, the request is not processed any further here.
		if (!CsrfGuard.enforce(request, response, false)) {
			return;
		}

		AsyncController<FreeRequestContext> controller = new AsyncController<FreeRequestContext>(request, response, null) {
			@Override
			protected Promise<DrData> getResponseValue(DrData input, FreeRequestContext context) {
				if (!AuthenticationUtils.isAuthenticated(request)) {
					return Promises.resolve(new SessionStatusData(false, null));
				}
				// getSession(false) does not create a session when none exists.
				String username = SessionWrapper.getUsername(request.getSession(false));
				return Promises.resolve(new SessionStatusData(true, username));
			}

			@Override
			protected Promise<? extends FreeRequestContext> getContext() {
				// The answer needs no request context, so a null one is supplied.
				return Promises.resolve(null);
			}
		};

		controller.start(Config.get().getResponseTimeout());
	}
}
