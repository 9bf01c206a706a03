/*
 * Keeps the user name and session alias for the current thread, and runs tasks with them applied.
 * withSessionInfo wraps a task so that, while it runs, the per-thread data and the two diagnostic
 * log keys carry the given values.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.utilities.ContextApplierImpl;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;

import java.util.concurrent.Callable;

/**
 * Per-thread user and session-alias data. A thread without applied data sees "UNKNOWN" values.
 */
public class SessionInfo {

	private static final String DIAGNOSTIC_USERNAME = "drUsername";
	private static final String DIAGNOSTIC_SESSION_ID = "drSessionIdAlias";

	/**
	 * A thread that never had data applied gets a fresh placeholder instance on first access.
	 */
	private static final ThreadLocal<SessionInfo> SESSION_DATA = ThreadLocal.withInitial(() ->
			new SessionInfo("UNKNOWN", "UNKNOWN_SESSION_ID"));

	private final String _username;
	private final String _sessionIdAlias;

	public static <T> Callable<T> withSessionInfo(Callable<T> task, String username, String sessionIdAlias) {
		SessionInfo si = new SessionInfo(username, sessionIdAlias);
		// The values are applied only when the returned Callable is invoked, not when it is built.
		Callable<T> call = () -> ThreadContext.extendContext(task, new ContextApplierImpl<>(SESSION_DATA, si));
		call = LogContextSetter.withLogContext(call, DIAGNOSTIC_USERNAME, username);
		return LogContextSetter.withLogContext(call, DIAGNOSTIC_SESSION_ID, sessionIdAlias);
	}

	public static SessionInfo getSessionData() {
		return SESSION_DATA.get();
	}

	public String getUsername() {
		return _username;
	}

	public String getSessionIdAlias() {
		return _sessionIdAlias;
	}

	private SessionInfo(String username, String sessionIdAlias) {
		_username = username;
		_sessionIdAlias = sessionIdAlias;
	}
}
