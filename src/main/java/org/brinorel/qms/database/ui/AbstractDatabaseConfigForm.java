package org.brinorel.qms.database.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.ui.widget.IWidgetSettings;

/**
 * A form that edits the configuration of a database inside the shell of a DatabaseConfigDialog.
 * The form closes the dialog by disposing its shell.
 */
public abstract class AbstractDatabaseConfigForm {

	private IDatabase database;
	private IPreferenceStore preferences;
	/** Set by DatabaseConfigDialog before createControl. */
	Shell shell;

	public abstract Control createControl(Composite parent, IWidgetSettings settings);

	public IDatabase getDatabase() {
		return database;
	}

	public void setDatabase(IDatabase database) {
		this.database = database;
	}

	public IPreferenceStore getPreferences() {
		return preferences;
	}

	public void setPreferences(IPreferenceStore preferences) {
		this.preferences = preferences;
	}

	public Shell getShell() {
		return shell;
	}

	public void dispose() {
		shell = null;
	}
}
