/*
 * Builds a two-column form with a server name field, a port field and a Confirm/Cancel button bar,
 * all filled from the database's current configuration. Confirm writes both values into the
 * preferences under "serverName" and "serverPort", the keys RemoteDBConfiguration also reads. It
 * then asks the database to check the configuration. On failure the error is reported and the form
 * stays open with focus on the server name. On success the shell is disposed. dispose releases
 * both editors.
 */
package org.brinorel.qms.database.mysql.client;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.brinorel.qms.database.IDatabaseConfiguration;
import org.brinorel.qms.database.ui.AbstractDatabaseConfigForm;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.ui.model.attribute.editor.StringEditor;
import org.brinorel.qms.ui.model.attribute.editor.StringFieldEditorEx;
import org.brinorel.qms.ui.widget.IWidgetSettings;

public class DatabaseConfigForm extends AbstractDatabaseConfigForm {

	/**
	 * The two editors are kept as fields so okPressed can read their values and dispose can
	 * release them.
	 */
	protected StringEditor serverNameEditor;
	protected StringEditor portEditor;

	public Control createControl(Composite parent, IWidgetSettings settings) {
		Composite composite = new Composite(parent, settings.getStyle("Composite.Style"));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginTop = 15;
		gridLayout.marginLeft = 50;
		composite.setLayout(gridLayout);
		settings.setupControl(composite);

		IDatabaseConfiguration config = getDatabase().getConfiguration();

		// Set up the server name
		serverNameEditor = new StringEditor(settings);
		serverNameEditor.setLabelText("Server Name");
		serverNameEditor.setValue(config.getServername());
		// The label and text are placed in the two-column composite, so each setting takes one
		// row.
		StringFieldEditorEx editor = serverNameEditor.getFieldEditor(composite);
		Control[] controls = editor.getControls(composite);
		GridData gd = new GridData(GridData.BEGINNING);
		gd.widthHint = 150;
		editor.getTextControl().setLayoutData(gd);

		// Set up the server port
		portEditor = new StringEditor(settings);
		portEditor.setLabelText("Server Port");
		// The port field starts with the configured port, so Confirm keeps it when only the name changes.
		portEditor.setValue(String.valueOf(config.getPort()));
		editor = portEditor.getFieldEditor(composite);
		controls = editor.getControls(composite);
		gd = new GridData(GridData.BEGINNING);
		gd.widthHint = 150;
		controls[1].setLayoutData(gd);

		// set up button toolbar
		Composite buttonBar = new Composite(composite, settings.getStyle("Composite.Style"));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		buttonBar.setLayoutData(gd);
		RowLayout buttonBarRowLayout = new RowLayout();
		buttonBarRowLayout.marginLeft = 60;
		buttonBarRowLayout.spacing = 5;
		buttonBar.setLayout(buttonBarRowLayout);

		settings.setupControl(buttonBar);
		Button buttonLogin = new Button(buttonBar, settings.getStyle("Button.Style"));
		settings.setupControl(buttonLogin);
		buttonLogin.setText("&Confirm");
		RowData data = new RowData();
		data.width = 60;
		buttonLogin.setLayoutData(data);
		buttonLogin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okPressed();
			}
		});
		// Making Confirm the default button lets Enter trigger okPressed.
		getShell().setDefaultButton(buttonLogin);

		Button buttonCancel = new Button(buttonBar, settings.getStyle("Button.Style"));
		settings.setupControl(buttonCancel);
		buttonCancel.setText("C&ancel");
		data = new RowData();
		data.width = 60;
		buttonCancel.setLayoutData(data);
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}
		});

		return composite;
	}

	public void okPressed() {
		try {
			// The finally block restores the arrow cursor on both paths, including the early
			// return after a failure.
			getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

			String serverName = this.serverNameEditor.getValue().toString();
			String port = this.portEditor.getValue().toString();

			// Both values are stored before checkConfiguration runs, so the check sees the new
			// settings. Nothing removes them again if the check fails.
			getPreferences().putValue("serverName", serverName);
			getPreferences().putValue("serverPort", port);

			// A false result is turned into an exception so that it and any thrown error go
			// through the same handler.
			if (!getDatabase().checkConfiguration()) {
				throw new Exception("Invalid connection information.");
			}

		} catch (Exception e) {
			ExceptionHandler.handleException(e, true);
			// Focus returns to the server name field so the user can correct it while the form
			// stays open.
			this.serverNameEditor.getFieldEditor(null).getFocusControl().setFocus();
			return;
		} finally {
			getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
		// The shell is disposed only after a successful check.
		getShell().dispose();

	}

	public void cancelPressed() {
		getShell().dispose();
	}

	@Override
	public void dispose() {
		// The null checks and resets let dispose run more than once without disposing an editor
		// twice.
		if (this.serverNameEditor != null) {
			this.serverNameEditor.dispose();
			this.serverNameEditor = null;
		}
		if (this.portEditor != null) {
			this.portEditor.dispose();
			this.portEditor = null;
		}

		super.dispose();
	}
}
