/*
 * Shows the outcome of a database backup as an information dialog on top of a progress dialog. The
 * caller passes in the cancel flag and the backup's return value. If the backup was cancelled, the
 * cancel text is shown whatever the result code is. If not, the result code picks the message
 * text.
 */
package org.brinorel.qms.database.mysql.client;

import com.eldano.qutf.database.mysql.client.i18n.internal.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.brinorel.qms.database.IDataBaseBackupUtil;

public class DatabaseBackupResultRunner implements Runnable {
	private final IDataBaseBackupUtil.ReturnVal _backupResult;
	private final boolean _isMonitorCanceled;
	private final ProgressMonitorDialog _progMonDialog;

	public DatabaseBackupResultRunner(final ProgressMonitorDialog parentProgMonDialog, final boolean monitorCanceled,
			final IDataBaseBackupUtil.ReturnVal rc) {
		this._backupResult = rc;
		this._isMonitorCanceled = monitorCanceled;
		this._progMonDialog = parentProgMonDialog;
	}

	@Override
	public void run() {
		String message = "";
		// The cancel flag is checked before the result code, so a cancelled run never reports
		// success or failure.
		if (this._isMonitorCanceled) {
			/** Set backup cancel message */
			message = Messages.RemoteDatabase_DatabaseBackup_MessageDialog_cancelled_text;
		} else {
			// When the backup was not cancelled, the result must not be null, since switching on a
			// null enum throws NullPointerException.
			switch (this._backupResult) {
			// These three failure codes, SQL file, 7-Zip file and 7-Zip process, all share the
			// "SQL file not created" text.
			case SQLFILENOTCREATED:
			case S7ZIPFILENOTCREATED:
			case S7ZIPPROCESSFAIL:
				/** Set backup SQL file not created message */
				message = Messages.RemoteDatabase_DatabaseBackup_MessageDialog_sqlfilenotcreated_text;
				break;
			case SUCCESS:
				/** Set backup successful message */
				message = Messages.RemoteDatabase_DatabaseBackup_MessageDialog_successful_text;
				break;
			// Any other return value gets the generic unsuccessful text.
			default:
				/** Set backup failed/unsuccessful message */
				message = Messages.RemoteDatabase_DatabaseBackup_MessageDialog_unsuccessful_text;
				break;
			}
		}
		// Parented to the progress dialog's shell. Because SWT widgets can only be created on the
		// display thread, run must execute there.
		final MessageDialog md = new MessageDialog(this._progMonDialog.getShell(),
				Messages.RemoteDatabase_DatabaseBackup_MessageDialog_title, null, // no image
				message, MessageDialog.INFORMATION, // icon
				JFaceResources
						.getStrings(new String[] { Messages.RemoteDatabase_DatabaseBackup_MessageDialog_Button_label_ok }),
				0); // 'Ok' is the default
		// open blocks until the user closes the dialog.
		md.open();
	}
}
