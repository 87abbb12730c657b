/*
 * Runs the archive, restore, patch and tuning paths of DatabaseBackupUtil against a running
 * database set up through TestDatabase. TestDatabase.answer takes the button labels to press and
 * returns a list; the assertions compare that list with the texts of the dialogs that were
 * answered. Archives go to BACKUP unless a user folder is set. Archive state is kept through
 * PropertiesUtil under LAST_ARCHIVE_LOCATION, LAST_ARCHIVE_TIME, archiveOption and
 * USER_DEFINED_ARCHIVE_LOCATION. The extraction test needs a 7z command on the PATH.
 */
package org.brinorel.qms.database.mysql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.brinorel.qms.database.IDataBaseBackupUtil.ReturnVal;
import org.brinorel.qms.example.Example;
import org.brinorel.qms.example.Example.ExampleDatabase;
import org.brinorel.qms.util.PropertiesUtil;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.junit.Test;
import org.osgi.framework.Version;

import com.eldano.qutf.database.mysql.client.i18n.internal.Messages;

public class DatabaseBackupUtilTest {

	/**
	 * The default folder: the backup folder inside the "database" workspace project.
	 */
	private static final File BACKUP = new File(TestDatabase.WORKSPACE, "database/backup");

	/**
	 * Expects exactly one dialog, answered with OK, and returns the .7z path derived from the .sql
	 * name that getFileName reports.
	 */
	private static File archive(ExampleDatabase database, String expectedText) {
		List<String> texts = TestDatabase.answer("OK");
		database.archiveDatabase();
		assertEquals(Arrays.asList(expectedText), texts);
		return new File(DatabaseBackupUtil.getFileName() + ".7z");
	}

	@Test
	public void archiveDumpsTheSchemaIntoAnEncrypted7z() throws Exception {
		ExampleDatabase database = TestDatabase.started();
		TestDatabase.update(database, "REPLACE INTO users VALUES (?, 1, 2)", "dora");
		File archive = archive(database, Messages.RemoteDatabase_DatabaseBackup_MessageDialog_successful_text);

		assertEquals(BACKUP, archive.getParentFile());
		Version version = new Version(DatabaseBackupUtil.getApplicationVersion(false));
		// The name is the product, then major.minor with the patch fixed to 0, then an eight-digit
		// and a six-digit stamp split by "-T-", for example backup-Example.2.3.0.<8 digits>-T-<6
		// digits>.sql.7z.
		assertTrue(archive.getName(), archive.getName().matches(
				"backup-Example\\." + version.getMajor() + "\\." + version.getMinor() + "\\.0\\.\\d{8}-T-\\d{6}\\.sql\\.7z"));
		// The plain .sql dump is removed once it has been compressed.
		assertFalse(new File(DatabaseBackupUtil.getFileName()).exists());
		assertEquals(DatabaseBackupUtil.getFileName(), PropertiesUtil.getProperty("LAST_ARCHIVE_LOCATION"));
		// LAST_ARCHIVE_TIME holds epoch milliseconds and must be less than a minute old.
		assertTrue(System.currentTimeMillis() - Long.parseLong(PropertiesUtil.getProperty("LAST_ARCHIVE_TIME")) < 60000);

		File out = Files.createTempDirectory("extract").toFile();
		// Opens the archive with the util's own compression password, which checks that the
		// archive is encrypted with it.
		Process p = new ProcessBuilder("7z", "-y", "-p" + new DatabaseBackupUtil().getCompressionPassword(), "e",
				archive.getPath(), "-o" + out).start();
		assertEquals(0, p.waitFor());
		String dump = Files.readString(new File(out, archive.getName().replace(".7z", "")).toPath());
		assertTrue(dump.contains("INSERT INTO `users` VALUES ('dora',1,2);"));
		assertTrue(dump.contains("INSERT INTO `application_property` VALUES ('version','2.3.0');"));
	}

	@Test
	public void aDumpStreamThatBreaksLeavesNoSqlFile() throws Exception {
		File sql = File.createTempFile("dump", ".sql");
		// Yields the bytes of "CREATE TABLE" and then fails, like a dump that breaks partway; the
		// partial file must not count as created.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream("CREATE TABLE".getBytes()), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("broken pipe");
			}
		});
		DatabaseBackupUtil util = new DatabaseBackupUtil();
		util.writeToFile(broken, sql.getPath());
		assertFalse(util.isFileCreated(sql.getPath()));
	}

	@Test
	public void aFailedDumpLeavesNoArchive() {
		ExampleDatabase database = TestDatabase.database();
		// A wrong server password makes the dump fail, so there is no .7z, no .sql and no archive
		// time.
		database.getConfiguration().getPreferenceStore().setValue("serverPasswd", "wrong");
		File archive = archive(database, Messages.RemoteDatabase_DatabaseBackup_MessageDialog_unsuccessful_text);
		assertFalse(archive.exists());
		assertFalse(new File(DatabaseBackupUtil.getFileName()).exists());
		assertNull(PropertiesUtil.getProperty("LAST_ARCHIVE_TIME"));
	}

	@Test
	public void theResultDialogNamesTheOutcome() {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
		for (ReturnVal rc : ReturnVal.values()) {
			List<String> texts = TestDatabase.answer("OK");
			new DatabaseBackupResultRunner(dialog, false, rc).run();
			// SUCCESS maps to the successful text, the three file and 7z failures to the
			// sqlfilenotcreated text, and every other value to the unsuccessful text.
			String expected = rc == ReturnVal.SUCCESS ? Messages.RemoteDatabase_DatabaseBackup_MessageDialog_successful_text
					: EnumSet.of(ReturnVal.SQLFILENOTCREATED, ReturnVal.S7ZIPFILENOTCREATED, ReturnVal.S7ZIPPROCESSFAIL).contains(rc)
							? Messages.RemoteDatabase_DatabaseBackup_MessageDialog_sqlfilenotcreated_text
							: Messages.RemoteDatabase_DatabaseBackup_MessageDialog_unsuccessful_text;
			assertEquals(rc.toString(), Arrays.asList(expected), texts);
		}
		List<String> texts = TestDatabase.answer("OK");
		// A cancelled run shows the cancelled text even with SUCCESS.
		new DatabaseBackupResultRunner(dialog, true, ReturnVal.SUCCESS).run();
		assertEquals(Arrays.asList(Messages.RemoteDatabase_DatabaseBackup_MessageDialog_cancelled_text), texts);
	}

	@Test
	public void anArchiveIsDueAfterSevenDaysOrAsTheArchiveOptionSays() {
		ExampleDatabase database = TestDatabase.database();
		assertEquals(SWT.YES, database.databaseNeedsArchiving());
		// 86,400,000 ms; an archive 8 days old is due whatever the option says.
		long day = 24 * 3600 * 1000L;
		PropertiesUtil.setProperty("LAST_ARCHIVE_TIME", String.valueOf(System.currentTimeMillis() - 8 * day));
		assertEquals(SWT.YES, database.databaseNeedsArchiving());

		PropertiesUtil.setProperty("LAST_ARCHIVE_TIME", String.valueOf(System.currentTimeMillis() - day));
		// One day old: option 2 answers YES without a dialog, and option 1 asks and follows the
		// answer.
		PropertiesUtil.setProperty("archiveOption", "2");
		assertEquals(SWT.YES, database.databaseNeedsArchiving());
		PropertiesUtil.setProperty("archiveOption", "1");
		List<String> texts = TestDatabase.answer("&No");
		assertEquals(SWT.NO, database.databaseNeedsArchiving());
		assertEquals(Arrays.asList("Current backup location is: " + BACKUP + "\n\nWould you like to backup the database?"), texts);
		// With option 3 and a queued &Yes the answer is YES, and the option is stored as "1"
		// afterwards.
		PropertiesUtil.setProperty("archiveOption", "3");
		TestDatabase.answer("&Yes");
		assertEquals(SWT.YES, database.databaseNeedsArchiving());
		assertEquals("1", PropertiesUtil.getProperty("archiveOption"));
	}

	@Test
	public void anUnusableBackupFolderFallsBackToTheDatabaseProject() {
		ExampleDatabase database = TestDatabase.started();
		File own = new File(TestDatabase.WORKSPACE, "own-backups");
		own.delete();
		PropertiesUtil.setProperty("USER_DEFINED_ARCHIVE_LOCATION", own.getPath());
		// A usable user folder is returned as it is and created when missing.
		assertEquals(own.getPath(), DatabaseBackupUtil.getArchiveFolderLocation(null));
		assertTrue(own.isDirectory());

		// The archive runs in a worker thread; the notice still shows.
		PropertiesUtil.setProperty("USER_DEFINED_ARCHIVE_LOCATION", new File(own, "missing/backup").getPath());
		// Two OKs: one for the fallback notice, one for the result dialog.
		List<String> texts = TestDatabase.answer("OK", "OK");
		database.archiveDatabase();
		assertEquals(Arrays.asList("The backup location could not be used. Backups are now saved in the default backup folder.",
				Messages.RemoteDatabase_DatabaseBackup_MessageDialog_successful_text), texts);
		assertEquals(BACKUP, new File(DatabaseBackupUtil.getFileName()).getParentFile());
		// The unusable setting is removed, so later archives use BACKUP directly.
		assertNull(PropertiesUtil.getProperty("USER_DEFINED_ARCHIVE_LOCATION"));
	}

	@Test
	public void restoreBringsTheArchivedRowsBack() throws Exception {
		ExampleDatabase database = TestDatabase.started();
		TestDatabase.update(database, "REPLACE INTO users VALUES (?, 1, 1)", "erin");
		File archive = archive(database, Messages.RemoteDatabase_DatabaseBackup_MessageDialog_successful_text);
		// Changes the archived row and empties application_property, so the restore has something
		// visible to put back.
		TestDatabase.update(database, "UPDATE users SET lock_counter = 9 WHERE id = ?", "erin");
		TestDatabase.update(database, "DELETE FROM application_property");

		// 0 means success; the row goes back to lock_counter 1, the schema version returns, and
		// the extracted .sql is removed.
		assertEquals(0, new DatabaseBackupUtil().restoreBackup(archive.getParent(), archive.getName(), "restore", database.getConfiguration()));
		assertEquals(Arrays.asList("1"), TestDatabase.query(database, "SELECT lock_counter FROM users WHERE id = ?", "erin"));
		assertEquals("2.3.0", DatabaseBackupUtil.getDatabaseSchemaVersion(Example.PERSPECTIVE));
		assertFalse(new File(BACKUP, archive.getName().replace(".7z", "")).exists());
	}

	@Test
	public void aPatchRunsPastManyErrorsAndAFailureLogsItsReason() throws Exception {
		final ExampleDatabase database = TestDatabase.started();
		BACKUP.mkdirs();
		StringBuilder sql = new StringBuilder();
		// 3000 failing statements before one valid REPLACE check that a patch keeps going past
		// errors and still applies the last statement.
		for (int i = 0; i < 3000; i++) {
			sql.append("SELECT * FROM no_such_table_").append(i).append(";\n");
		}
		Files.writeString(new File(BACKUP, "errors.sql").toPath(), sql + "REPLACE INTO users VALUES ('gina', 4, 4);");
		// Runs on another thread with a 60-second limit, so a restore that hangs fails the test
		// instead of blocking it.
		assertEquals(Integer.valueOf(0), CompletableFuture.supplyAsync(() -> new DatabaseBackupUtil()
				.restore(database.getConfiguration(), BACKUP.getPath(), "errors.sql", "patch")).get(60, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("gina,4,4"), TestDatabase.query(database, "SELECT * FROM users WHERE id = ?", "gina"));

		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Captures what the client package logs, so the test can check that a failed patch logs
		// one message carrying the server's error.
		Logger.getLogger("org.brinorel.qms.database.mysql.client").addHandler(handler);
		try {
			Files.writeString(new File(BACKUP, "errors.sql").toPath(), "SELECT 1;");
			database.getConfiguration().getPreferenceStore().setValue("serverPasswd", "wrong");
			assertEquals(-1, new DatabaseBackupUtil().restore(database.getConfiguration(), BACKUP.getPath(), "errors.sql", "patch"));
		} finally {
			// Detached in finally, so messages from later tests are not collected.
			Logger.getLogger("org.brinorel.qms.database.mysql.client").removeHandler(handler);
		}
		assertEquals(1, logged.size());
		assertTrue(logged.get(0), logged.get(0).startsWith("Database patch failed. ERROR 1045"));
	}

	@Test
	public void anArchiveThatNoPasswordOpensFailsToExtract() throws Exception {
		TestDatabase.database();
		BACKUP.mkdirs();
		// A file that is not a 7z archive makes extraction return -1 and leaves DATABASE_VERSION
		// unset.
		Files.writeString(new File(BACKUP, "backup-Example.2.3.0.broken.sql.7z").toPath(), "not an archive");
		assertEquals(-1, new DatabaseBackupUtil().unCompressFile7z(BACKUP.getPath(), "backup-Example.2.3.0.broken.sql.7z",
				"backup-Example.2.3.0.broken.sql", "restore", null));
		assertNull(PropertiesUtil.getProperty("DATABASE_VERSION"));
	}

	@Test
	public void restoreBackupRunsASqlFileOrThrows() throws Exception {
		ExampleDatabase database = TestDatabase.started();
		File sql = File.createTempFile("restore", ".sql");
		Files.writeString(sql.toPath(), "REPLACE INTO users VALUES ('fred', 5, 6);");
		database.restoreBackup(sql.getPath());
		assertEquals(Arrays.asList("fred,5,6"), TestDatabase.query(database, "SELECT * FROM users WHERE id = ?", "fred"));

		// null stands for a deleted file, which must give "doesn't exist"; "NOT SQL;" must give
		// "restore failed"; fail(content) fires when nothing is thrown.
		for (String content : new String[] { null, "NOT SQL;" }) {
			if (content != null) {
				Files.writeString(sql.toPath(), content);
			} else {
				sql.delete();
			}
			try {
				database.restoreBackup(sql.getPath());
				fail(content);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(content == null ? "Database backup file doesn't exist" : "Database restore failed."));
			}
		}
	}

	@Test
	public void speedUpSetsTheLogFlush() throws Exception {
		ExampleDatabase database = TestDatabase.started();
		try {
			new DatabaseBackupUtil().speedUpRestore(database, 2);
			assertEquals(Arrays.asList("2"), TestDatabase.query(database, "SELECT @@GLOBAL.innodb_flush_log_at_trx_commit"));
		} finally {
			// Puts the value back to 1 whether or not the assertion passed.
			new DatabaseBackupUtil().speedUpRestore(database, 1);
		}
	}

	@Test
	public void versionsComeFromTheFeatureAndTheSchema() {
		TestDatabase.started();
		// The no-argument form includes the build suffix, while getApplicationVersion(false) drops
		// it and matches the schema version.
		assertEquals("2.3.0.20261217", DatabaseBackupUtil.getApplicationVersion());
		assertEquals("2.3.0", DatabaseBackupUtil.getApplicationVersion(false));
		assertEquals("2.3.0", DatabaseBackupUtil.getDatabaseSchemaVersion(Example.PERSPECTIVE));
	}
}
