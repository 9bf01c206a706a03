/*
 * Sets up and tears down per-session state for HTTP sessions. On creation it sets the initial
 * inactivity timeout and prepares the websocket session set. On destruction it destroys the
 * session's topology, logs the end of the session, drops the session index and closes every
 * websocket session linked to it.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.srm.client.topology.impl.core.TopologyImpl;

import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks session events.
 */
public class SessionListener implements HttpSessionListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(SessionListener.class);

	@Override public void sessionCreated(HttpSessionEvent se) {
		HttpSession session = se.getSession();
		session.setMaxInactiveInterval(AuthenticationConstants.INITIAL_INACTIVE_INTERVAL);
		SessionWrapper.initWsSessions(session);
	}

	@Override public void sessionDestroyed(HttpSessionEvent se) {
		HttpSession session = se.getSession();

		TopologyImpl topology = SessionWrapper.getTopology(session);
		if (topology != null) {
			// A failure is logged and swallowed so the remaining cleanup still runs.
			try {
				topology.destroy();
			} catch (Exception exc) {
				LOGGER.warn("Failed to destroy topology.", exc);
			}
		}

		String sessionIdAlias = SessionWrapper.getSessionIdAlias(session);
		if (sessionIdAlias != null) {
			LOGGER.info("Session {} ended.", sessionIdAlias);
		}

		String sessionIndex = SessionWrapper.getSessionIndex(session);
		if (sessionIndex != null) {
			// Only a session with a recorded index is removed from the index.
			SessionWrapper.removeSession(sessionIndex);
		}

		Set<Session> wsSessions = SessionWrapper.getAndClearWsSessions(session);
		for (Session wsSession : wsSessions) {
			// Each close is guarded on its own, so one failing websocket does not leave the others
			// open.
			try {
				wsSession.close();
			} catch (Exception exc) {
				LOGGER.warn("Failed to close ws session '{}' for http session '{}'", wsSession, sessionIdAlias);
			}
		}
	}
}
