package org.brinorel.qms.rcp.session;

import org.brinorel.qms.session.SessionManager;

/**
 * The session manager of the RCP application: the same current session as SessionManager.
 */
public class RCPSessionManager extends SessionManager {

	public static RCPSessionManager newInstance() {
		return new RCPSessionManager();
	}
}
