/*
 * Defines a product's database on top of the MySQL client classes and runs a single named job
 * against it from the command line. ExampleParams supplies the schema name, ExampleConfiguration
 * keeps the connection preferences in example.prefs in the workspace, and ExampleDatabase uses
 * that configuration and builds its schema and tables. register sets up the product name, the
 * product.xml model and the database registry entry. main then starts the database, runs one job
 * through run, and always stops the database, saves the preferences and disposes the display, in
 * that order.
 */
package org.brinorel.qms.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDatabaseConfiguration;
import org.brinorel.qms.database.IDatabaseParams;
import org.brinorel.qms.database.mysql.client.DatabaseBackupUtil;
import org.brinorel.qms.database.mysql.client.RemoteDBConfiguration;
import org.brinorel.qms.database.mysql.client.RemoteDBParams;
import org.brinorel.qms.database.mysql.client.RemoteDatabase;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.product.ProductPackage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * A product's database, as a product would build it on this plug-in, and a start that runs one job
 * on it: start, stop, archive, needs-archiving, restore, patch, restore-sql FILE, reset USER,
 * speed-up VALUE or versions.
 */
public class Example {

	/**
	 * One key serves for the DatabasePlugin registry, for getPerspective and for the
	 * schema-version lookup of the versions job.
	 */
	public static final String PERSPECTIVE = "org.brinorel.qms.example.Inventory";

	/** The defaults of the product database: those of RemoteDBParams and its schema. */
	public static class ExampleParams extends RemoteDBParams {
		@Override
		public String getSchema() {
			// The default schema name that the configuration works from.
			return "qms_example";
		}
	}

	/** The configuration, with its preferences in example.prefs in the workspace. */
	public static class ExampleConfiguration extends RemoteDBConfiguration {
		/**
		 * Lives at the workspace root; the file only appears once main saves the store.
		 */
		private final PreferenceStore preferences = new PreferenceStore(
				new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "example.prefs").getPath());
		private final IDatabaseParams params = new ExampleParams();

		public ExampleConfiguration() {
			try {
				// A missing or unreadable file ends up in the catch below and leaves the store
				// empty.
				preferences.load();
			} catch (IOException e) {
				// No preferences saved yet: the defaults apply.
			}
		}

		@Override
		public IPreferenceStore getPreferenceStore() {
			return preferences;
		}

		@Override
		public IDatabaseParams getDatabaseParams() {
			return params;
		}
	}

	/** The product database: it creates its schema and tables when it starts. */
	public static class ExampleDatabase extends RemoteDatabase {
		/**
		 * Each ExampleDatabase owns one configuration, so its preference store is loaded once,
		 * when the database is constructed.
		 */
		private final IDatabaseConfiguration configuration = new ExampleConfiguration();

		@Override
		public IDatabaseConfiguration getConfiguration() {
			return configuration;
		}

		@Override
		public String getPerspective() {
			return PERSPECTIVE;
		}

		@Override
		protected void initializeDatabaseStructure() {
			Connection con = null;
			Statement statement = null;
			String schema = configuration.getSchema();
			try (InputStream in = RemoteDatabase.class.getResourceAsStream("schema.sql")) {
				// Connects to information_schema because the target schema may not exist yet.
				con = createConnection("information_schema");
				// The lock is held across the existence check, the creation and the script, and
				// the inner finally releases it even when a statement fails.
				getLock(con, schema);
				try {
					if (!databaseExists(con, schema)) {
						createDatabase(con, schema);
					}
					// Switches the connection to the schema, so unqualified table names in the
					// script land there.
					con.setCatalog(schema);
					statement = con.createStatement();
					// Splits the script at each ';' and runs the pieces one by one; for "CREATE
					// TABLE a(x INT);\nCREATE TABLE b(y INT);\n" the third piece is "\n", which is
					// skipped as blank.
					for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
						if (!sql.isBlank()) {
							statement.execute(sql);
						}
					}
				} finally {
					releaseLock(con, schema);
				}
			} catch (Exception e) {
				// Failures are only logged, with no dialog, and are not rethrown to the caller.
				ExceptionHandler.handleException(e, false);
			} finally {
				dispose(statement);
				dispose(con);
			}
		}
	}

	/**
	 * Does what the product does when it loads this plug-in: names the product, registers the
	 * product.xml model and the database of its perspective.
	 */
	public static ExampleDatabase register() {
		// Set only when absent, so a value given by a launcher wins; the name also shows up in
		// archive file names such as backup-Example.
		if (System.getProperty("eclipse.product") == null) {
			System.setProperty("eclipse.product", "Example");
		}
		// Safe to repeat, because ProductPackage.register returns early once the model is
		// registered.
		ProductPackage.register();
		ExampleDatabase database = new ExampleDatabase();
		DatabasePlugin.getDefault().addDatabase(PERSPECTIVE, database);
		return database;
	}

	public static void main(String[] args) throws IOException {
		// Gets the display on the main thread before any job runs, so dialogs opened through
		// Display.getDefault have one.
		Display display = Display.getDefault();
		ExampleDatabase database = register();
		database.startDatabase();
		System.out.println(database.isStarted() ? "Database started" : "Database not started");
		// With no arguments the job is "start", which only reports the state, since startDatabase
		// has already run; the second argument is null when missing.
		String job = args.length > 0 ? args[0] : "start";
		try {
			System.out.println(job + ": " + run(database, job, args.length > 1 ? args[1] : null));
		} finally {
			// The finally runs even when run throws, so an unknown job or a failed restore still
			// stops the database and saves example.prefs.
			database.stopDatabase();
			System.out.println("Database stopped");
			((PreferenceStore) database.getConfiguration().getPreferenceStore()).save();
			display.dispose();
		}
	}

	/**
	 * Returns the value that main prints after the job name.
	 */
	static Object run(ExampleDatabase database, String job, String argument) {
		switch (job) {
		case "start":
		case "stop":
			// "stop" also just reports the state here; the real stop happens in main's finally.
			return database.isStarted();
		case "archive":
			database.archiveDatabase();
			return "done";
		case "needs-archiving":
			// Any answer other than SWT.YES prints "NO".
			return database.databaseNeedsArchiving() == SWT.YES ? "YES" : "NO";
		case "restore":
		case "patch":
			// The job name doubles as the restore mode, "restore" or "patch".
			return database.restoreDatabase(job);
		case "restore-sql":
			// Throws a RuntimeException when the file is missing or the restore fails.
			database.restoreBackup(argument);
			return "done";
		case "reset":
			return database.resetApplicationAccountForUser(argument);
		case "speed-up":
			// Integer.parseInt throws on a null or non-numeric argument; "speed-up 2" sets the
			// global innodb_flush_log_at_trx_commit to 2.
			new DatabaseBackupUtil().speedUpRestore(database, Integer.parseInt(argument));
			return "innodb_flush_log_at_trx_commit=" + argument;
		case "versions":
			return DatabaseBackupUtil.getApplicationVersion(true) + " / " + DatabaseBackupUtil.getApplicationVersion(false)
					+ " / schema " + DatabaseBackupUtil.getDatabaseSchemaVersion(PERSPECTIVE);
		default:
			// Thrown before any database work.
			throw new IllegalArgumentException("Unknown job: " + job);
		}
	}
}
