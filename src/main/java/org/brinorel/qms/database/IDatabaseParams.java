package org.brinorel.qms.database;

/**
 * The default connection values of a database.
 */
public interface IDatabaseParams {

	String getDialect();

	String getDriver();

	String getPassword();

	int getPort();

	String getServername();

	String getURLPrefix();

	String getUser();

	String getSchema();
}
