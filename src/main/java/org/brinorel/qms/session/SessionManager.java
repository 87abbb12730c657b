/*
 * Holds one session in a static field, so every SessionManager, including each one that
 * RCPSessionManager.newInstance returns, hands out the same attributes; the synchronized map lets
 * several threads put and get at once.
 */
package org.brinorel.qms.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the application's one current session.
 */
public class SessionManager {

	private static final ISession currentSession = new ISession() {
		private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

		@Override
		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		@Override
		public void put(String name, Object value) {
			attributes.put(name, value);
		}
	};

	public static SessionManager newInstance() {
		return new SessionManager();
	}

	public ISession getCurrentSession() {
		return currentSession;
	}
}
