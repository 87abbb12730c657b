package org.brinorel.qms.exception;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.brinorel.qms.util.LogUtils;

/**
 * Logs a throwable and, when asked, shows it to the user in an error dialog.
 */
public class ExceptionHandler {

	public static void handleException(Throwable t, boolean show) {
		handleException(t, ExceptionHandler.class.getPackage().getName(), show);
	}

	/**
	 * @param source the name the log entry is made under
	 * @param show whether an error dialog shows the message; it opens on the UI thread
	 */
	public static void handleException(final Throwable t, String source, boolean show) {
		LogUtils.log(String.valueOf(t.getMessage()), source, t);
		if (show) {
			final Display display = Display.getDefault();
			display.syncExec(() -> MessageDialog.openError(display.getActiveShell(), "Error", String.valueOf(t.getMessage())));
		}
	}
}
