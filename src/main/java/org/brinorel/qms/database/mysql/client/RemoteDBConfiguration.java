/*
 * Supplies connection settings by reading each one from the preference store. An empty string, or
 * a port of 0, counts as unset, and the value then comes from the database parameters object. The
 * host, port and schema are joined into a JDBC URL. The password is decrypted with CryptoManager
 * before it is returned.
 */
package org.brinorel.qms.database.mysql.client;

import org.apache.commons.lang.StringUtils;
import org.brinorel.qms.database.IDatabaseConfiguration;
import org.brinorel.qms.encryption.crypto.manager.CryptoManager;

public abstract class RemoteDBConfiguration implements IDatabaseConfiguration {

	@Override
	public int getPort() {
		int port = getPreferenceStore().getInt("serverPort");
		// A stored port of 0 falls back to the parameters' port, for example 3310 from
		// RemoteDBParams.
		return port == 0 ? getDatabaseParams().getPort() : port;
	}
	
	public String getUrl() {
		return getUrlForDatabase(getSchema());
	}

	public String getUrlForDatabase(String dbName) {
		return getDatabaseParams().getURLPrefix() + getServername() + ":" + getPort() + "/" + dbName;
	}
	
	public String getUsername() {
		String username = getPreferenceStore().getString("serverUser");
		return username.equals("") ? getDatabaseParams().getUser() : username;
	}

	public String getPassword() {
		String password = getPreferenceStore().getString("serverPasswd");
		// Both the stored password and the default are treated as encrypted text. An empty value
		// skips decryption and is returned as it is.
		password = password.equals("") ? getDatabaseParams().getPassword() : password;
		if (!StringUtils.isEmpty(password)) {
			CryptoManager cm = CryptoManager.newInstance();
			password = cm.decrypt(password);
		}
		return password;
	}

	@Override
	public String getDriverName() {
		return getDatabaseParams().getDriver();
	}

	public String getDialect() {
		return getDatabaseParams().getDialect();
	}

	public String getSchema() {
		String sid = getPreferenceStore().getString("serverSID");
		return sid.equals("")? getDatabaseParams().getSchema() : sid;
	}

	public String getServername() {
		String server = getPreferenceStore().getString("serverName");
		return server.equals("") ? getDatabaseParams().getServername() : server;
	}
	
	
	

}
