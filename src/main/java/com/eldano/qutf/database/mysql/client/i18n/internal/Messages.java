/*
 * Each public static String field below is filled by NLS.initializeMessages with the bundle entry
 * whose key matches the field name. The fields are loaded once, when the class is first
 * initialized, and are then read directly by the UI code.
 */
package com.eldano.qutf.database.mysql.client.i18n.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Names the bundle in dotted form, so it resolves to a properties file in this package.
	 */
	private static final String BUNDLE_NAME = "com.eldano.qutf.database.mysql.client.i18n.internal.messages_en";

	/**
	 * A field name must match a key in the bundle exactly, or that field is not filled.
	 */
	public static String RemoteDatabase_DatabaseBackupMonitor_successful_text;
	public static String RemoteDatabase_DatabaseBackupMonitor_unsuccessful_text;
	public static String RemoteDatabase_DatabaseBackupMonitor_cancelled_text;
	public static String RemoteDatabase_DatabaseBackup_MessageDialog_title;
	public static String RemoteDatabase_DatabaseBackup_MessageDialog_successful_text;
	public static String RemoteDatabase_DatabaseBackup_MessageDialog_unsuccessful_text;
	public static String RemoteDatabase_DatabaseBackup_MessageDialog_cancelled_text;
	public static String RemoteDatabase_DatabaseBackup_MessageDialog_sqlfilenotcreated_text;
	public static String RemoteDatabase_DatabaseBackup_MessageDialog_Button_label_ok;
	public static String RemoteDatabase_DatabaseBackup_monitor_label;
	public static String RemoteDatabase_DatabaseBackup_location_text;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
