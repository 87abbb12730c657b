package org.brinorel.qms.database;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The connection values of a database, read from its preference store.
 */
public interface IDatabaseConfiguration {

	String getServername();

	int getPort();

	String getUsername();

	String getPassword();

	String getSchema();

	String getDriverName();

	String getUrlForDatabase(String dbName);

	IPreferenceStore getPreferenceStore();

	IDatabaseParams getDatabaseParams();
}
