package org.brinorel.qms.database.mysql.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brinorel.qms.example.Example;
import org.brinorel.qms.product.ProductPackage;
import org.brinorel.qms.example.Example.ExampleDatabase;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The example's database on the local MariaDB (user qms, password qms-secret, schema qms_test), in
 * the workspace target/test-workspace, whose parent holds the mysql/bin stand-ins.
 */
class TestDatabase {

	private static int answerCalls;

	static final File WORKSPACE = new File("target/test-workspace").getAbsoluteFile();

	static {
		try {
			Path mysql = WORKSPACE.toPath().resolveSibling("mysql");
			if (!Files.exists(mysql, LinkOption.NOFOLLOW_LINKS)) {
				Files.createSymbolicLink(mysql, new File("stubs/mysql").getAbsoluteFile().toPath());
			}
			System.setProperty("osgi.instance.area", WORKSPACE.getPath());
			try (Connection con = database().createConnection("information_schema")) {
				con.createStatement().execute("DROP DATABASE IF EXISTS qms_test");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new database for the local server, with no product.xml and no application properties. */
	static ExampleDatabase database() {
		return database(Example.register());
	}

	/** The given database, set up as {@link #database()} sets up the registered one. */
	static <D extends ExampleDatabase> D database(D database) {
		for (String name : new String[] { "product.xml", "application.properties" }) {
			new File(WORKSPACE, name).delete();
		}
		IPreferenceStore preferences = database.getConfiguration().getPreferenceStore();
		preferences.setValue("serverName", "127.0.0.1");
		preferences.setValue("serverPort", 3306);
		preferences.setValue("serverUser", "qms");
		preferences.setValue("serverPasswd", "qms-secret");
		preferences.setValue("serverSID", "qms_test");
		return database;
	}

	static ExampleDatabase started() {
		ExampleDatabase database = database();
		database.startDatabase();
		assertTrue(database.isStarted());
		return database;
	}

	static void product(boolean client) throws IOException {
		WORKSPACE.mkdirs();
		Files.writeString(new File(WORKSPACE, "product.xml").toPath(),
				"<product:DocumentRoot xmlns:product=\"" + ProductPackage.NS_URI + "\"><products client=\"" + client
						+ "\"/></product:DocumentRoot>");
	}

	static void update(RemoteDatabase database, String sql, Object... parameters) throws Exception {
		try (Connection con = database.createConnection(); PreparedStatement statement = prepare(con, sql, parameters)) {
			statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... parameters) throws Exception {
		PreparedStatement statement = con.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			statement.setObject(i + 1, parameters[i]);
		}
		return statement;
	}

	/** @return each row, its columns joined by commas */
	static List<String> query(RemoteDatabase database, String sql, Object... parameters) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection con = database.createConnection(); PreparedStatement statement = prepare(con, sql, parameters)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					List<String> columns = new ArrayList<String>();
					for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
						columns.add(resultSet.getString(c));
					}
					rows.add(String.join(",", columns));
				}
			}
		}
		return rows;
	}

	/**
	 * Acts on the dialogs the next call opens, one step at a time, each in the first shell that shows
	 * what it needs: "Label=value" types value into the text after that label; any other step presses
	 * the button with that text. A later call ends the steps of an earlier one.
	 *
	 * @return the label texts of each shell a button was pressed in
	 */
	static List<String> answer(final String... steps) {
		final Display display = Display.getDefault();
		final List<String> texts = new ArrayList<String>();
		final long deadline = System.currentTimeMillis() + 30000;
		final int call = ++answerCalls;
		display.timerExec(100, new Runnable() {
			int step;

			@Override
			public void run() {
				if (call != answerCalls) {
					return;
				}
				String[] parts = steps[step].split("=", 2);
				for (Shell shell : display.getShells()) {
					List<Control> controls = controls(shell, new ArrayList<Control>());
					for (int i = 0; i < controls.size(); i++) {
						Control control = controls.get(i);
						if (parts.length == 2 && control instanceof Label && parts[0].equals(((Label) control).getText())) {
							((Text) controls.get(i + 1)).setText(parts[1]);
							next();
							return;
						}
						if (parts.length == 1 && control instanceof Button && parts[0].equals(((Button) control).getText())) {
							for (Control label : controls) {
								if (label instanceof Label && !((Label) label).getText().isEmpty()) {
									texts.add(((Label) label).getText());
								}
							}
							next();
							control.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
				}
				if (System.currentTimeMillis() < deadline) {
					display.timerExec(100, this);
				}
			}

			private void next() {
				if (++step < steps.length) {
					display.timerExec(100, this);
				}
			}
		});
		return texts;
	}

	private static List<Control> controls(Control control, List<Control> all) {
		all.add(control);
		if (control instanceof Composite) {
			Arrays.stream(((Composite) control).getChildren()).forEach(child -> controls(child, all));
		}
		return all;
	}
}
