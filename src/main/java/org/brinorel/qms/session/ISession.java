package org.brinorel.qms.session;

/**
 * The attributes of the application's session.
 */
public interface ISession {

	Object getAttribute(String name);

	void put(String name, Object value);
}
