/*
 * Runs the database's start, check and account-reset logic against the local server that
 * TestDatabase prepares. The tests cover four things: starting the database creates the tables and
 * stores the database in the RCP session, wrong credentials keep it stopped, a client product
 * reopens the configuration dialog until a connection works, and an account reset either fully
 * applies or rolls back. The dialog tests queue their SWT timers before startDatabase, because
 * those runnables fire only while the dialogs spin the event loop inside that call.
 */
package org.brinorel.qms.database.mysql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brinorel.qms.example.Example.ExampleDatabase;
import org.brinorel.qms.rcp.session.RCPSessionManager;
import org.brinorel.qms.security.manager.SecurityManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class RemoteDatabaseTest {

	@Test
	public void startCreatesTheSchemaAndPutsTheDatabaseInTheSession() throws Exception {
		ExampleDatabase database = TestDatabase.started();
		// The assertion fixes exactly these four tables, in the alphabetical order that SHOW
		// TABLES returns.
		assertEquals(Arrays.asList("application_property", "password", "security_question", "users"),
				TestDatabase.query(database, "SHOW TABLES"));
		assertSame(database, RCPSessionManager.newInstance().getCurrentSession().getAttribute("CURRENT_DB_RESOURCE"));
		database.stopDatabase();
		assertFalse(database.isStarted());
	}

	@Test
	public void failingCredentialsOnANonClientEndNotStarted() {
		ExampleDatabase database = TestDatabase.database();
		database.getConfiguration().getPreferenceStore().setValue("serverPasswd", "wrong");
		// TestDatabase.database() deleted product.xml, so this is not a client product and no
		// dialog opens. The failed check simply leaves the database stopped.
		database.startDatabase();
		assertFalse(database.isStarted());

		// The admin account connects, but MariaDB refuses its password update (mysql.user is a
		// view there): attempts 2 and 3 still run.
		final List<String> passwords = new ArrayList<String>();
		// The subclass reroutes the qmsadmin login to the working test account, so the admin
		// connection succeeds. Every other login has its password recorded so the retry order can
		// be checked.
		ExampleDatabase repaired = TestDatabase.database(new ExampleDatabase() {
			@Override
			protected Connection createConnection(String driver, String url, String name, String password) throws Exception {
				if ("qmsadmin".equals(name)) {
					return super.createConnection(driver, url, "qms", "qms-secret");
				}
				passwords.add(password);
				return super.createConnection(driver, url, name, password);
			}
		});
		repaired.getConfiguration().getPreferenceStore().setValue("serverPasswd", "wrong");
		assertFalse(repaired.checkConfiguration());
		// The check tries the configured password first, then "root", then the empty string, and
		// still reports failure.
		assertEquals(Arrays.asList("wrong", "root", ""), passwords);
	}

	@Test
	public void aClientConfiguresTheServerUntilTheCheckPasses() throws Exception {
		ExampleDatabase database = TestDatabase.database();
		TestDatabase.product(true);
		IPreferenceStore preferences = database.getConfiguration().getPreferenceStore();
		// Port 1 makes the first connection check fail, which forces the configuration dialog to
		// open.
		preferences.setValue("serverPort", 1);
		final String[] shown = new String[2];
		// After 10 ms this reads the open dialog's layout (columns, top margin, left margin) and
		// the fourth child of its form. The later asserts show that child holds the port field,
		// still showing "1".
		Display.getDefault().timerExec(10, () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (!"Database Configuration".equals(shell.getText())) {
					continue;
				}
				Composite form = (Composite) shell.getChildren()[0];
				GridLayout layout = (GridLayout) form.getLayout();
				shown[0] = layout.numColumns + " " + layout.marginTop + " " + layout.marginLeft;
				shown[1] = ((Text) form.getChildren()[3]).getText();
			}
		});
		// The steps are: confirm the failing values, dismiss the error box, enter port 3306 and
		// host localhost, then confirm again. The labels seen in the error box end up in texts.
		List<String> texts = TestDatabase.answer("&Confirm", "OK", "Server Port=3306", "Server Name=localhost", "&Confirm");
		database.startDatabase();
		assertEquals("2 15 50", shown[0]);
		assertEquals("1", shown[1]);
		assertTrue(texts.contains("Invalid connection information."));
		assertTrue(database.isStarted());
		// The values that passed the check are written back to the preference store.
		assertEquals("localhost", preferences.getString("serverName"));
		assertEquals(3306, preferences.getInt("serverPort"));
	}

	@Test
	public void cancelLeavesTheDatabaseStopped() throws Exception {
		ExampleDatabase database = TestDatabase.database();
		TestDatabase.product(true);
		database.getConfiguration().getPreferenceStore().setValue("serverPort", 1);
		// Cancel on the first dialog ends the start attempt, and port 1 stays in the configuration
		// unchanged.
		TestDatabase.answer("C&ancel");
		database.startDatabase();
		assertFalse(database.isStarted());
		assertEquals(1, database.getConfiguration().getPort());
	}

	@Test
	public void resetClearsTheAccountOrRollsBack() throws Exception {
		ExampleDatabase database = TestDatabase.started();
		for (String table : new String[] { "users", "password", "security_question" }) {
			TestDatabase.update(database, "DELETE FROM " + table);
		}
		for (String user : new String[] { "alice", "bob" }) {
			// Each users row has an id and two integers. Bob's 3 and 2 must survive alice's reset.
			TestDatabase.update(database, "REPLACE INTO users VALUES (?, 3, 2)", user);
			TestDatabase.update(database, "REPLACE INTO password VALUES (?, 0, 'old'), (?, 1, 'older')", user, user);
			TestDatabase.update(database, "INSERT INTO security_question VALUES (?, 'q', 'a')", user);
		}
		// A successful reset returns 0. It sets alice's two integers to 0, leaves one password row
		// (row 0) holding the digest of her own name, and deletes her security question. Bob's
		// rows stay as they were.
		assertEquals(0, database.resetApplicationAccountForUser("alice"));
		assertEquals(Arrays.asList("alice,0,0", "bob,3,2"), TestDatabase.query(database, "SELECT * FROM users ORDER BY id"));
		assertEquals(Arrays.asList("alice,0," + SecurityManager.newInstance().encrypt("alice"), "bob,0,old", "bob,1,older"),
				TestDatabase.query(database, "SELECT * FROM password ORDER BY user_id, row_id"));
		assertEquals(Arrays.asList("bob"), TestDatabase.query(database, "SELECT user_id FROM security_question"));

		// Without the users table the third statement fails, and the first two are undone.
		TestDatabase.update(database, "RENAME TABLE users TO users_gone");
		// The finally block renames the table back even if the assertion fails, so later tests
		// still find users.
		try {
			assertEquals(-1, database.resetApplicationAccountForUser("bob"));
		} finally {
			TestDatabase.update(database, "RENAME TABLE users_gone TO users");
		}
		assertEquals(Arrays.asList("bob,0,old", "bob,1,older"), TestDatabase.query(database, "SELECT * FROM password WHERE user_id = 'bob' ORDER BY row_id"));
		assertEquals(Arrays.asList("alice,0,0", "bob,3,2"), TestDatabase.query(database, "SELECT * FROM users ORDER BY id"));
		assertEquals(Arrays.asList("bob"), TestDatabase.query(database, "SELECT user_id FROM security_question"));
	}
}
