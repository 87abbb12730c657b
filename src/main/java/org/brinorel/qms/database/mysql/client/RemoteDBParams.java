/*
 * Fixed MySQL connection defaults: loopback host, port 3310, root user, JDBC URL prefix, driver
 * class and Hibernate dialect. RemoteDBConfiguration uses these whenever a preference is unset.
 */
package org.brinorel.qms.database.mysql.client;

import org.brinorel.qms.database.IDatabaseParams;

public abstract class RemoteDBParams implements IDatabaseParams {

	public RemoteDBParams() {

	}
	
	@Override
	public String getDialect() {
		// Set MySQL 5.7 Default Engine InnoDB

		return "org.hibernate.dialect.MySQL57InnoDBDialect";
	}

	@Override
	public String getDriver() {
		return "com.mysql.jdbc.Driver";
	}

	
	@Override
	public String getPassword() {
		// RemoteDBConfiguration passes this value through CryptoManager.decrypt before using it.
		return "9603ac112827908e490e1c2dbb82ce83245573a034fdc80cb0d7b148f2fe894bdd68d26ccc926b09f9e927331f7c79e5";
	}

	@Override
	public int getPort() {
		return 3310;
	}
	
	@Override
	public String getServername() {
		return "127.0.0.1";
	}
	
	@Override
	public String getURLPrefix() {
		// getUrlForDatabase puts this prefix in front of the host, port and database name.
		return "jdbc:mysql://";
	}
	
	@Override
	public String getUser() {
		return "root";
	}
}
