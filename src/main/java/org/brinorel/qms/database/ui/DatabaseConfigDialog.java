package org.brinorel.qms.database.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.ui.widget.WidgetSettings;

/**
 * A modal dialog that holds a database configuration form until the form disposes its shell.
 */
public class DatabaseConfigDialog {

	private final AbstractDatabaseConfigForm form;

	public DatabaseConfigDialog(AbstractDatabaseConfigForm form) {
		this.form = form;
	}

	/**
	 * Opens the dialog and returns when it is closed. Must run on the UI thread.
	 */
	public void open(Shell parent) {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Database Configuration");
		shell.setLayout(new FillLayout());
		form.shell = shell;
		try {
			form.createControl(shell, new WidgetSettings());
			shell.pack();
			shell.open();
			Display display = shell.getDisplay();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			if (!shell.isDisposed()) {
				shell.dispose();
			}
			form.dispose();
		}
	}
}
