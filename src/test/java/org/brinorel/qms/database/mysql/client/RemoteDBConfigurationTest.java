/*
 * Checks how the remote database configuration picks its connection values, how it recognises the
 * local host, and how message keys are looked up. Each test starts from a fresh database made by
 * TestDatabase.database(), which fills the preference store with the local server's host, port,
 * account and schema.
 */
package org.brinorel.qms.database.mysql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.brinorel.qms.database.IDatabaseConfiguration;
import org.brinorel.qms.database.mysql.client.utils.NationalizationMessages;
import org.brinorel.qms.example.Example.ExampleDatabase;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;

import com.eldano.qutf.database.mysql.client.i18n.internal.Messages;

public class RemoteDBConfigurationTest {

	@Test
	public void valuesComeFromThePreferencesElseFromTheParams() {
		ExampleDatabase database = TestDatabase.database();
		IDatabaseConfiguration config = database.getConfiguration();
		assertEquals("jdbc:mysql://127.0.0.1:3306/qms_test", config.getUrlForDatabase(config.getSchema()));
		assertEquals("qms", config.getUsername());
		assertEquals("qms-secret", config.getPassword());

		IPreferenceStore preferences = config.getPreferenceStore();
		for (String key : new String[] { "serverName", "serverUser", "serverPasswd", "serverSID" }) {
			preferences.setValue(key, "");
		}
		preferences.setValue("serverPort", 0);
		RemoteDBParams params = (RemoteDBParams) config.getDatabaseParams();
		assertEquals("jdbc:mysql://127.0.0.1:3310/qms_example", config.getUrlForDatabase(config.getSchema()));
		assertEquals(params.getUser(), config.getUsername());
		assertEquals(params.getPassword(), config.getPassword());
		assertEquals("com.mysql.jdbc.Driver", config.getDriverName());
	}

	@Test
	public void onlyThreeSpellingsAreTheLocalHost() {
		ExampleDatabase database = TestDatabase.database();
		IPreferenceStore preferences = database.getConfiguration().getPreferenceStore();
		for (String server : new String[] { "LocalHost", "127.0.0.1", "::1" }) {
			preferences.setValue("serverName", server);
			assertTrue(server, database.isLocalHost());
		}
		for (String server : new String[] { "localhost.localdomain", "127.0.0.2", "0:0:0:0:0:0:0:1" }) {
			preferences.setValue("serverName", server);
			assertFalse(server, database.isLocalHost());
		}
	}

	@Test
	public void messagesComeFromTheirBundles() {
		assertEquals("Database Backup Location", NationalizationMessages.getString("DatabaseBackup.dialog.title"));
		// An unknown key gives the key wrapped in exclamation marks rather than throwing.
		assertEquals("!no.such.key!", NationalizationMessages.getString("no.such.key"));
		assertEquals("The database backup was successful.", Messages.RemoteDatabase_DatabaseBackup_MessageDialog_successful_text);
	}
}
