package org.brinorel.qms.database.mysql.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDataBaseBackupUtil;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.database.IDatabaseConfiguration;
import org.brinorel.qms.database.mysql.client.utils.NationalizationMessages;
import org.brinorel.qms.encryption.crypto.manager.CryptoManager;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.rcp.util.AppFeatureInfo;
import org.brinorel.qms.rcp.util.FeatureUtils;
import org.brinorel.qms.rcp.util.ProductUtil;
import org.brinorel.qms.session.ISession;
import org.brinorel.qms.session.SessionManager;
import org.brinorel.qms.util.LogUtils;
import org.brinorel.qms.util.PropertiesUtil;
import org.osgi.framework.Version;

public class DatabaseBackupUtil implements IDataBaseBackupUtil {

	/**
	 * Key under which PropertiesUtil holds the user-chosen backup folder. A blank value selects
	 * the "backup" folder inside the database project.
	 */
	private static final String USER_DEFINED_ARCHIVE_LOCATION = "USER_DEFINED_ARCHIVE_LOCATION";
	private static String errMsg = "Database Patch Failed, please call Help Desk";
	/**
	 * Static, so it is shared by every instance. It holds the plain .sql path from the last
	 * backupDatabase call. The compressed archive is this path plus ".7z".
	 */
	private static String fileName;
	/**
	 * Kept as a field so the progress runnable in restore(config, type) can hand its result back.
	 * A local variable cannot be assigned from inside the anonymous class.
	 */
	private int restoreResult;

	/* (non-Javadoc)
	 * @see org.brinorel.qms.database.IDataBaseBackupUtil#archiveDatabase(java.lang.String)
	 */
	@Override
	public ReturnVal archiveDatabase(String perspectiveId) {
		// Only a backup returning SUCCESS records LAST_ARCHIVE_TIME and LAST_ARCHIVE_LOCATION. The
		// stored location is the .sql path; the file on disk is that path plus ".7z".
		IDatabaseConfiguration config = DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId).getConfiguration();

		LogUtils.log(getTimeStamp()+" Database Archive: Backup started", "org.brinorel.qms.database.mysql.client");
		ReturnVal rc = backupDatabase(perspectiveId, config, null);
		if ( rc == ReturnVal.SUCCESS ) {
			// log the property
			Calendar today = Calendar.getInstance();

			// Stored as epoch milliseconds in text form.
			PropertiesUtil.setProperty("LAST_ARCHIVE_TIME", 
					String.valueOf(today.getTimeInMillis()));
			PropertiesUtil.setProperty("LAST_ARCHIVE_LOCATION", 
					getFileName());
			LogUtils.log("Archived Database successful.", "org.brinorel.qms.database.mysql.client");
		} else {
			/**
			 * Log the return value.
			 */
			LogUtils.log(MessageFormat.format("Unable to back up database due to return code {0}.", rc), DatabaseBackupUtil.class.getPackage().getName());
		}
		// getFileName is static and set before the dump runs. On failure it may name a file that
		// was already deleted, or a path from an earlier call.
		LogUtils.log(getTimeStamp()+" Database Archive: Backup finished for: "+ getFileName(), "org.brinorel.qms.database.mysql.client");
		return rc;
	}

	/**
	 * Pull the version number from this database and use it
	 * in the backup file name.
	 * 
	 * @param perspectiveId
	 * @param config
	 * @param name
	 * @return
	 */
	public ReturnVal backupDatabase(String perspectiveId, IDatabaseConfiguration config, String name) {
		// getDatabaseSchemaVersion returns "" when the query fails or finds no row. In that case
		// the generated file name has no version part.
		return backupDatabase(config, name, getDatabaseSchemaVersion(perspectiveId));
	}
	
	public String getTimeStamp() {
		// "hh" is a 12-hour clock with no AM/PM marker. The result looks like "[hh:mm:ss]" and is
		// used only as a log prefix.
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
		Calendar calendar = Calendar.getInstance();

		return "[" + dateFormat.format(calendar.getTime()) + "]";
	}

	/**
	 * Returns the archive folder where the backup occurs, creating it if needed.
	 */
	protected static String getArchiveFolderLocation(IPreferenceStore preferenceStore) {

		String archiveFolderLocation = PropertiesUtil.getProperty(USER_DEFINED_ARCHIVE_LOCATION);
		File archiveDirectory = null;

		// Uses the user-defined folder when it is set. Otherwise it uses <database
		// project>/backup. If the database project location is not a directory, the blank property
		// value is returned unchanged.
		if(StringUtils.isBlank(archiveFolderLocation)){
			File databaseDirectory = new File(DatabasePlugin.getDatabaseProject().getLocation().toString());

			if (databaseDirectory.isDirectory()) {
				// create backup directory if needed
				archiveDirectory = new File(databaseDirectory.getAbsolutePath() + File.separator + "backup");

				if( !archiveDirectory.exists() ){
					// mkdir creates only the last path segment, so the parent folder must already
					// exist.
					boolean created = archiveDirectory.mkdir();
					if( !created ){
						throw new RuntimeException("Database backup failed. Unable to create backup directory");
					}
				}

				archiveFolderLocation = archiveDirectory.getAbsolutePath();
			} 

		} else {
			archiveDirectory = new File(archiveFolderLocation);
			if( !archiveDirectory.exists() ){
				boolean created = archiveDirectory.mkdir();
				if( !created ){
					try{
						// The unusable user location is removed first, so later calls go straight
						// to the default folder. The user is told about the switch only after the
						// default folder exists.
						PropertiesUtil.removeProperty(USER_DEFINED_ARCHIVE_LOCATION);
						File databaseDirectory = new File(DatabasePlugin.getDatabaseProject().getLocation().toString());
						archiveDirectory = new File(databaseDirectory.getAbsolutePath() + File.separator + "backup");
						if( !archiveDirectory.exists() ){
							boolean createdAgain = archiveDirectory.mkdir();
							if( !createdAgain ){
								throw new RuntimeException("Database backup failed. Unable to create backup directory");
							}
						}
						changedArchiveFileLocMsg();
						archiveFolderLocation = archiveDirectory.getAbsolutePath();
					} catch(Exception e){
						// Every failure on the fallback path ends up as this same
						// RuntimeException, including the one thrown a few lines above.
						throw new RuntimeException("Database backup failed. Unable to create backup directory");
					}
				} 
			}
		} 
		return archiveFolderLocation;
	}
	
	private static void changedArchiveFileLocMsg(){
		/**
		 * Alerts the user that the configured archive location could not be used
		 * and the default backup folder was taken instead.
		 */
		// The dialog opens on the UI thread, also when the archive runs in a worker thread.
		Display.getDefault().syncExec(() -> {
			ISession session = SessionManager.newInstance().getCurrentSession();
			// The attribute must equal "true" in any case. With no session, the normal information
			// icon is used.
			boolean enable508features = (session != null) ? StringUtils.equalsIgnoreCase((String) session.getAttribute("enable508features"), Boolean.TRUE.toString()) : false;
			final Display display = Display.getDefault();
			final Shell dialogShell = new Shell(display);
			// With this session flag set, the dialog is shown with no icon.
			final int dialogImageType = (enable508features) ? MessageDialog.NONE  : MessageDialog.INFORMATION;
			MessageDialog md = new MessageDialog(dialogShell, NationalizationMessages.getString("DatabaseBackup.dialog.title"), 
					null,
					NationalizationMessages.getString("DatabaseBackup.location.text"), 
					dialogImageType, 
					new String[]{NationalizationMessages.getString("DatabaseBackup.dialog.button.label.ok")}, 0);
			md.open();
			dialogShell.dispose();
		});
		
	}

	/**
	 * A low level routine that will actually backup the database
	 * to a .7z file with the given filename. If filename is null,
	 * then it will automatically create one.
	 * 
	 * @param config
	 * @param name
	 * @param version
	 * @return
	 */
	public ReturnVal backupDatabase(IDatabaseConfiguration config, String name, String version) {
		String archiveFullPathName = null; 

		File databaseDirectory = new File(DatabasePlugin.getDatabaseProject().getLocation().toString());
		// If the database project is not a directory, or the workspace path is blank, no dump is
		// run and SUCCESS is still returned.
		if (databaseDirectory.isDirectory()) {
			if ( name == null ) {

				// The literal T sits between dashes. The stamp is 8 date digits, "-T-", then 6
				// time digits. With version "2.3.0" the name is
				// backup-<product>.2.3.0.<stamp>.sql. restore(config, type) later looks for
				// "<product>.<major>.<minor>." in this name.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-'T'-HHmmss");

				if ("".equals(version)) { 
					
					name = "backup-" + ProductUtil.getActiveProduct() 
							+ "." + dateFormat.format(new Date()) + ".sql";
				} else {
					name = "backup-" + ProductUtil.getActiveProduct() 
							+ "." + version + "." + dateFormat.format(new Date()) + ".sql";
				}
			}

			archiveFullPathName = getArchiveFolderLocation(config.getPreferenceStore()) + File.separator + name;
			setFileName(archiveFullPathName);
			LogUtils.log(getTimeStamp()+" Database Archive: File successfully named: "+ 
			archiveFullPathName, "org.brinorel.qms.database.mysql.client");
			
			// create a backup
			String base = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().getAbsolutePath();
			if( base != null && base.trim().length() > 0 ){

				// --skip-extended-insert writes one INSERT per row. --skip-lock-tables dumps
				// without locking the tables. --force keeps dumping past errors.
				String[] parameters = {getMysqlBinLocation() + "mysqldump.exe",  "-u" + config.getUsername(),
						"-p" + config.getPassword(), "--opt", "--skip-extended-insert", "--skip-lock-tables", "--force", "-P" + config.getPort(),"-h" + config.getServername(), config.getSchema()} ;

				Runtime rt = Runtime.getRuntime();
				InputStream dumpFromTheDb = null;
				SequenceInputStream sis = null;
				int exitvalue; 
				try {
					Process p = rt.exec(parameters);
					dumpFromTheDb = p.getInputStream();
					String turnOffChecks = "/*!40014 SET @OLD_AUTOCOMMIT=@@AUTOCOMMIT, AUTOCOMMIT=0 */;" + System.getProperty("line.separator");
					String turnOnChecks = System.getProperty("line.separator")+"/*!40014 SET AUTOCOMMIT = @OLD_AUTOCOMMIT */;" + System.getProperty("line.separator")
													+ "COMMIT;" + System.getProperty("line.separator");
					Vector	<InputStream> vectorOfIs = new Vector<InputStream>();
					vectorOfIs.add(new BufferedInputStream(new ByteArrayInputStream(turnOffChecks.getBytes())));
					vectorOfIs.add(dumpFromTheDb);
					vectorOfIs.add(new BufferedInputStream(new ByteArrayInputStream(turnOnChecks.getBytes())));
					
					// Order matters: prefix, then the mysqldump stdout, then the suffix.
					// SequenceInputStream reads each stream to its end before moving to the next.
					sis = new SequenceInputStream(vectorOfIs.elements()); 
					// The whole stdout is read before waitFor is called. The child process can
					// block on a full output pipe, so waiting first could hang.
					writeToFile(sis, archiveFullPathName);
					//delete the sqlfile if it has 0 bytes.
					if( !isFileCreated( archiveFullPathName ) ){
						LogUtils.log("Backup Database dump failed.", "org.brinorel.qms.database.mysql.client");
						p.destroy();
						deleteFile(archiveFullPathName);
						return ReturnVal.SQLFILENOTCREATED;
					} else {
						exitvalue = p.waitFor();
						if (exitvalue != 0){
							LogUtils.log("Backup Database dump failed. "+ getMessage(p.getErrorStream()), "org.brinorel.qms.database.mysql.client");
							p.destroy();
							deleteFile(archiveFullPathName);
							return ReturnVal.MYSQLDUMPFAIL;
						}
					}   
				} catch (IOException e) {
					StackTraceElement[] stackElements = e.getStackTrace(); 
					String trace = "";
					for (StackTraceElement element : stackElements) {
						trace = trace + element.toString();  
					}      
					deleteFile(archiveFullPathName);
					LogUtils.log(trace, "Backup Database dump failed in org.brinorel.qms.database.mysql.client.");
					return ReturnVal.FILEIOEXCEPTION;
				} catch (InterruptedException e) {
					StackTraceElement[] stackElements = e.getStackTrace(); 
					String trace = "";
					for (StackTraceElement element : stackElements) {
						trace = trace + element.toString();  
					}      
					deleteFile(archiveFullPathName);
					LogUtils.log(trace, "Backup Database dump failed in org.brinorel.qms.database.mysql.client.");
					return ReturnVal.INTERRUPTEDEXCEPTION;
				} finally {     
					if ( dumpFromTheDb != null ) {
						try {
							dumpFromTheDb.close();
						} catch (IOException ioe) {
							StackTraceElement[] stackElements = ioe.getStackTrace(); 
							String trace = "";
							for (StackTraceElement element : stackElements) {
								trace = trace + element.toString();  
							}      
							deleteFile(archiveFullPathName);
							LogUtils.log(trace, "Backup Database dump failed during close of inputstream in org.brinorel.qms.database.mysql.client.");
							return ReturnVal.FILEIOEXCEPTION;
						}
					}
					if ( sis != null ) {
						try {
							sis.close();
						} catch (IOException e) {
							deleteFile(archiveFullPathName);
							LogUtils.log("Backup of database dump failed during close of input stream.", DatabaseBackupUtil.class.getName(), e);
							return ReturnVal.FILEIOEXCEPTION;
						}
					}
				}

				// The plain .sql is deleted whether compression succeeds or not. Only the .sql.7z
				// is meant to remain.
				ReturnVal returnVal = compressFile7z(archiveFullPathName);
				deleteFile(archiveFullPathName);
				if ( returnVal != ReturnVal.SUCCESS ) {
					LogUtils.log("compressFiles7z in org.brinorel.qms.database.mysql.client","Backup database failed during compressing the file into 7zip. "+returnVal);
					return ReturnVal.S7ZIPPROCESSFAIL;
				}
			}
		}
		return ReturnVal.SUCCESS;
	}

	/**
	 * Writes bytes from the specified InputStream directly to the specified file (overwrites file contents).
	 * @param in source InputStream (must not be null)
	 * @param filename name of the destination file to write to (must not be null)
	 * 
	 */
	public void writeToFile(InputStream in, String filename) {
		File f = new File(filename);
		try(final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f, false))){
			byte[] buf =new byte[1024];
			int len;
			// read returns -1 only at end of stream, and zero-length reads write nothing. Any
			// failure, even an Error, goes to ExceptionHandler and is not rethrown. The partly
			// written file is deleted, so callers see the failure through the file size.
			while((len=in.read(buf))>-1) {
				if (len>0) bos.write(buf,0,len);
			}
		} catch (Throwable e){
			ExceptionHandler.handleException(e, false);
			f.delete();
		}
	}

	/**
	 * Checks that the file exists and is not empty.
	 * @param archiveName
	 */
	public boolean isFileCreated(String archiveName){
		File f = new File(archiveName);
		// File.length returns 0 for a file that does not exist, so this single test covers both
		// missing and empty files.
		if ( f.length() > 0 )
			return true;
		else
			return false;    
	}

	public String getMessage(InputStream is) throws IOException
	{
		// process the os messages from the backup
		BufferedReader br = new BufferedReader (new InputStreamReader(is));
		StringBuilder sb = new StringBuilder(512); 
		String line;

		while ((line = br.readLine()) != null) {
			// Lines are joined with no separator between them.
			sb.append(line);
		}

		return sb.toString();
	}

	/**
	 * Restore backup from a selected file
	 * @param directory
	 * @param zipFileName
	 * @param config
	 */
	public int restoreBackup(String directory, String zipFileName, String type, IDatabaseConfiguration config) {
		// uncompress the file
		int pos = zipFileName.lastIndexOf('.');
		String sqlFilename = zipFileName.substring(0, pos);
		if (!sqlFilename.endsWith(".sql")){
			sqlFilename += ".sql";
		}
		// The .sql is extracted into the archive folder, not into the selected directory. restore
		// reads it from there.
		int rc = unCompressFile7z(directory, zipFileName, sqlFilename, type, config.getPreferenceStore());
		if ( rc == 0 ) {
			rc =  restore(config, directory, sqlFilename, type);
		}
		//If restore failed then the call the restoreFailed method
		if(rc != 0){
			// Any nonzero result, whether from extraction or from mysql, shows the failure box for
			// the given type, on the UI thread, as this runs in the restore's worker thread.
			Display.getDefault().syncExec(() -> restoreFailed( type ));
		}
		return rc;
	}

	/**
	 * Restore backup from a selected file and log the error message
	 * if the restore fails.
	 * @param config
	 * @param directory
	 * @param fileName
	 */
	public int restore(IDatabaseConfiguration config, String directory, String fileName, String type){

		if( directory != null && directory.trim().length() > 0 ){
			String executeLine = getMysqlMXJBinLocation() + "mysql.exe";
			// The directory argument is only checked for being non-blank. The SQL file is always
			// taken from the archive folder.
			String archiveName = getArchiveFolderLocation(config.getPreferenceStore())+File.separator+fileName;
			try{       
				// -f keeps mysql running past SQL errors, and -s reduces its output. The extracted
				// file is fed to mysql as stdin.
				ProcessBuilder pb = new ProcessBuilder(executeLine, "-f", "-s", "-u" + config.getUsername(), "-p"
						+ config.getPassword(), "-D" + config.getSchema(), "-P" + config.getPort(), "-h"
						+ config.getServername()); 
				pb.redirectInput(new File(archiveName));
				pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);

				Process p = pb.start();
				InputStream errorOutput = new BufferedInputStream(p.getErrorStream(), 10000);
				// mysql writes its console output straight to this console, and its error output is
				// copied there and kept while it runs, so no full pipe can block it.
				StringBuilder errors = new StringBuilder();
				int ch;
				while ((ch = errorOutput.read()) != -1) {
					System.out.print((char) ch);
					errors.append((char) ch);
				}
				int exitvalue = p.waitFor();
				if (exitvalue != 0){
					deleteFile(archiveName);
					// "patch" and every other type both return -1. The type only changes the log
					// text.
					if (type.equals("patch")){
						LogUtils.log("Database patch failed. " +errors, "org.brinorel.qms.database.mysql.client");
						return -1;
					} else{
						LogUtils.log("Database restore failed. " +errors, "org.brinorel.qms.database.mysql.client");
					}
					return -1;
				}   
			} catch (IOException e) {
				deleteFile(archiveName);
				StackTraceElement[] stackElements = e.getStackTrace();	
				String trace = "";
				for (StackTraceElement element : stackElements) {
					trace = trace + element.toString();  
				}      
				if (type.equals("patch")){
					LogUtils.log(trace, "Database patch failed. ");
				} else{
					LogUtils.log(trace, "Database restore failed. ");
				}
				return -1;
			} catch (InterruptedException e) {
				deleteFile(archiveName);
				StackTraceElement[] stackElements = e.getStackTrace();	
				String trace = "";
				for (StackTraceElement element : stackElements) {
					trace = trace + element.toString();  
				}      
				if (type.equals("patch")){
					LogUtils.log(trace, "Database patch failed. ");
				}else{
					LogUtils.log(trace, "Database restore failed. ");
				}
				return -1;
			}
			// The extracted .sql is deleted on every path that reaches mysql: success, nonzero
			// exit or exception.
			deleteFile(archiveName);
			return 0;
		}
		return -1;
	}

	/**
	 * This variant calls "mysql" without ".exe" and passes only the user, password and schema.
	 * Failures are thrown as RuntimeException, except interruption, which goes to
	 * ExceptionHandler.
	 */
	public void restore(String archiveName, IDatabaseConfiguration config) {
		File databaseFile = new File(archiveName);
		if (!databaseFile.exists()) {
			throw new RuntimeException("Database backup file doesn't exist");
		}

		String base = getMysqlMXJBinLocation();
		if( base != null && base.trim().length() > 0 ){
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String[] parameters = {base + "mysql",  "-u" + config.getUsername(),
					"-p" + config.getPassword(), config.getSchema()};

			ProcessBuilder pb = new ProcessBuilder(parameters);
			pb.redirectInput(databaseFile);
			try {
				Process p = pb.start();
				int exitvalue = p.waitFor();
				if (exitvalue != 0){
					throw new RuntimeException("Database restore failed. "+getMessage(p.getErrorStream()));
				}        
			} catch (IOException e) {
				throw new RuntimeException("Database restore failed.", e);
			} catch (InterruptedException e) {
				ExceptionHandler.handleException(e, false);
			}
		}
	}

	/**
	 * Get directory and restore file name.
	 * @param config
	 * @param type Can be "patch" or "restore"
	 */
	public int restore(final IDatabaseConfiguration config,final String type){
		final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		try{
			FileDialog dlg = new FileDialog(shell);

			// Only "restore" opens the dialog in the archive folder. "patch" starts wherever the
			// dialog defaults.
			if ("restore".equals(type)) {
				dlg.setFilterPath(getArchiveFolderLocation(config.getPreferenceStore()));
			}

			String[] filterExtensions = new String[] { "*.7z"};
			String[] filterNames = new String[] {"7-ZIP"};

			dlg.setFilterNames(filterNames);
			dlg.setFilterExtensions(filterExtensions);

			String selectedFile = dlg.open();
			if (selectedFile == null || selectedFile.length() == 0) {
				// -4 means the dialog was cancelled.
				return -4;
			}

			dlg.setText(selectedFile);

			boolean restorePermitted = false;		//Restore the database only for compatible files
			// The path is split on the platform's separator, the backslash on Windows.
			final int filePosition = selectedFile.lastIndexOf(File.separatorChar);
			final String fileName = selectedFile.substring(filePosition+ 1);
			// Only major and minor are compared. With application version 2.3.1, the name must
			// contain "<product>.2.3.". Backups named without a version never match, because the
			// timestamp follows the product and contains no dots.
			final Version appVersion = new Version(getApplicationVersion(false));	//Check compatibility only on the Major Minor Version of the software

			if(StringUtils.contains(fileName, ProductUtil.getActiveProduct()+"."+appVersion.getMajor()+"."+appVersion.getMinor()+".")){	//Check the compatibility
				restorePermitted = true;
			}

			if(restorePermitted){
				final String directory = selectedFile.substring(0 ,filePosition);
				ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
				pmd.open();
				Shell s = pmd.getShell();
				s.setText("Progress Information");
				s.update();
				pmd.setCancelable(false);
				try {
					// fork=true runs the restore off the UI thread. cancelable=false hides the
					// cancel button. run returns only after the runnable completes, so
					// restoreResult is set before it is read.
					pmd.run(true, false, new IRunnableWithProgress()
					{
						@Override
						public void run(final IProgressMonitor monitor ) throws InterruptedException {
							monitor.beginTask("Database Restore in progress.", IProgressMonitor.UNKNOWN);
							monitor.setTaskName("Database Restore in progress.");
							restoreResult = restoreBackup(directory, fileName, type, config);
							monitor.worked(1);
							monitor.done();
						}
					});
				} catch (InvocationTargetException | InterruptedException e1) {
					e1.printStackTrace();
					restoreResult = -1;
				}
			} else {
				if (!StringUtils.contains(fileName, ProductUtil.getActiveProduct() + "." + appVersion.getMajor() + "." + appVersion.getMinor() + ".")) {// The file does not match
																		// this version.
					restoreResult = -2;
				} else {
					restoreResult = -1;
				}
			}
		} finally {
			if (shell != null) {
				// Puts back the arrow cursor whether the restore ran, was refused or was
				// cancelled.
				shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			}
		}
		return restoreResult;
	}

	/**
	 * 
	 * @param type Can be "patch" or "restore".
	 */
	public static void restoreFailed(String type){
		if ("patch".equals(type)) {
			MessageBox messageBoxInfo = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.ICON_INFORMATION);
			messageBoxInfo.setText("Database Patch Failed");
			// errMsg holds the fixed patch failure text.
			messageBoxInfo.setMessage(errMsg);
			messageBoxInfo.open();
		} else {
			MessageBox messageBoxInfo = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.ICON_INFORMATION);
			messageBoxInfo.setText("Database Restore Failed");
			messageBoxInfo.setMessage("Database Restore Failed, please call Help Desk");
			messageBoxInfo.open();
		}
	}

	public ReturnVal compressFile7z(String archiveName) {

		// Check archive name is not empty
		if (archiveName == null || archiveName.isEmpty()){
			return ReturnVal.ARCHIVENAMENULL;
		}

		String password = "";
		try {
			password = getCompressionPassword();

			// A null password makes isEmpty throw, and the catch below maps that to
			// PASSWORDNOTFOUND as well.
			if(password.isEmpty()){
				return ReturnVal.PASSWORDNOTFOUND;
			}
		} catch (NullPointerException e) {
			return ReturnVal.PASSWORDNOTFOUND;

		}


		String newFile = archiveName + ".7z";	// this is where the 7z puts the file.

		// original sql file += ".sql.7z"

		// use existing instance of mysql to get 7z.exe location
		// Call 7z.exe to do the compression.
		String mySQLBinLocation = getMysqlBinLocation();
		if ( mySQLBinLocation == null || mySQLBinLocation.isEmpty()){
			return ReturnVal.MYSQLBINLOCALENULL;
		} 
		// 7z "a" adds archiveName to the archive newFile, encrypted with -p. The result is
		// "<name>.sql.7z" next to the source file.
		String[] parameters = {mySQLBinLocation + "7z.exe", "-p" + password, "a", newFile, archiveName};

		Runtime rt = Runtime.getRuntime();
		try {
			Process p = rt.exec(parameters);
			if ( p == null) {
				return ReturnVal.S7ZIPPROCESSNOTSTARTED;
			} else {
				try {
					int exitCode = p.waitFor();
					// A zero exit code alone is not enough. The archive must also exist and be
					// non-empty.
					if (exitCode != 0){
						return ReturnVal.S7ZIPPROCESSFAIL;
					}
					if(!isFileCreated(newFile)){
						return ReturnVal.S7ZIPFILENOTCREATED;
					}
				} catch (InterruptedException e) {
					StackTraceElement[] stackElements = e.getStackTrace(); 
					String trace = "";
					for (StackTraceElement element : stackElements) {
						trace = trace + element.toString();  
					}
					LogUtils.log(trace, "Backup Database compress failed in org.brinorel.qms.database.mysql.client.");
					return ReturnVal.INTERRUPTEDEXCEPTION;
				}
			}
		} catch (IOException e) {
			StackTraceElement[] stackElements = e.getStackTrace(); 
			String trace = "";
			for (StackTraceElement element : stackElements) {
				trace = trace + element.toString();  
			}      
			LogUtils.log(trace, "Backup Database compress failed in org.brinorel.qms.database.mysql.client.");
			return ReturnVal.FILEIOEXCEPTION;
		}

		return ReturnVal.SUCCESS;
	}

	public int unCompressFile7z(String directory,String archiveName, String fileName, String type, IPreferenceStore preferenceStore) {
		// Each attempt extracts into the archive folder and must produce a non-empty <fileName>
		// there. A later attempt runs only if the previous one failed.
		String password = getCompressionPassword();
		String archiveFullPath = directory+File.separatorChar+archiveName; 

		// original sql file += ".sql.7z"
		//any change in this format may cause the major problems. Avoid space where possible.
		// use existing instance of mysql to get 7z.exe location
		// Call 7z.exe to do the un-compression.
		String[] parameters = getExtractParameters(password, archiveFullPath, fileName, getArchiveFolderLocation(preferenceStore));

		Runtime rt = Runtime.getRuntime();

		String fullPath = getArchiveFolderLocation(preferenceStore) + File.separator + fileName;
		try {
			Process p = rt.exec(parameters);
			try {
				int exitCode = p.waitFor();
				if (exitCode != 0 || !isFileCreated(fullPath)) { //try with old password
					// Second attempt, with a different fixed encrypted key decrypted by
					// CryptoManager. Success marks DATABASE_VERSION as "1.0.0".
					password = CryptoManager.newInstance().decrypt("d5fc4c9402fea341cbdb69e78c1d1c65");
					parameters = getExtractParameters(password, archiveFullPath, fileName, getArchiveFolderLocation(preferenceStore));
					p = rt.exec(parameters);
					exitCode = p.waitFor();
					if (exitCode == 0 && isFileCreated(fullPath)) {
						//archive was made with a legacy password
						PropertiesUtil.setProperty("DATABASE_VERSION", "1.0.0");
					}
				}
				if (exitCode != 0 || !isFileCreated(fullPath)) { //try with older password
					// Third and last attempt with another fixed key. It has the same "1.0.0"
					// effect on success.
					password = CryptoManager.newInstance().decrypt("73842783888295c9c5d2c2822bb8ce19");
					parameters = getExtractParameters(password, archiveFullPath, fileName, getArchiveFolderLocation(preferenceStore));
					p = rt.exec(parameters);
					exitCode = p.waitFor();
					if (exitCode == 0 && isFileCreated(fullPath)) {
						//archive was made with a legacy password
						PropertiesUtil.setProperty("DATABASE_VERSION", "1.0.0");
					}
				}
				// Returns -1 only after all three keys have failed. The logged error output is
				// from the last attempt.
				if (exitCode != 0 || !isFileCreated(fullPath)) {
					if ("patch".equals(type)) {
						LogUtils.log("Database patch uncompress failed. Unable to run 7z.exe: "+getMessage(p.getErrorStream()), "org.brinorel.qms.database.mysql.client");
					} else {
						LogUtils.log("Database backup uncompress failed. Unable to run 7z.exe: "+getMessage(p.getErrorStream()), "org.brinorel.qms.database.mysql.client");
					}
					return -1;
				}
			} catch (InterruptedException e) {
				StackTraceElement[] stackElements = e.getStackTrace(); 
				String trace = "";
				for (StackTraceElement element : stackElements) {
					trace = trace + element.toString();  
				}        

				if ("patch".equals(type)) {
					LogUtils.log(trace, "Database patch failed during uncompress.");
				} else {
					LogUtils.log(trace, "Database restore failed during uncompress.");
				}
				return -1;
			}
		} catch (IOException e) {
			StackTraceElement[] stackElements = e.getStackTrace(); 
			String trace = "";
			for (StackTraceElement element : stackElements) {
				trace = trace + element.toString();  
			}        

			if ("patch".equals(type)) {
				LogUtils.log(trace, "Database patch failed during uncompress."); 
			} else {
				LogUtils.log(trace, "Database restore failed during uncompress.");
			}
			return -1;
		}
		return 0;
	}

	private String[] getExtractParameters(String password, String archiveFullPath, String fileName, String outputFolder) {
		// 7z "e" extracts the named member without its stored folders into -o. -y answers yes to
		// prompts such as overwriting an existing file.
		return new String[]{getMysqlBinLocation() + "7z.exe", "-y", "-p" + password, "e", archiveFullPath, fileName, "-o" + outputFolder};
	}

	/**
	 * Deletes a file from the filesystem.
	 * @param archiveName The full filename.
	 * @return 0, or -1 if the file could not be deleted.
	 */
	public int deleteFile(String archiveName) {

		try {
			// A file that does not exist is not an error, so cleanup may be called on paths that
			// were never written.
			Files.deleteIfExists(Paths.get(archiveName));     

		} catch (IOException e) {
			StackTraceElement[] stackElements = e.getStackTrace(); 
			String trace = "";
			for (StackTraceElement element : stackElements) {
				trace = trace + element.toString();  
			}      
			LogUtils.log(trace, "Delete File failed in org.brinorel.qms.database.mysql.client. ");
			return -1;
		}
		return 0;
	}

	/**
	 * Returns the MySQL install location, a "mysql" folder
	 * beside the workspace directory.
	 */
	public String getMysqlInstallLocation(){
		String base = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().getAbsolutePath();
		// Takes the workspace's parent folder. A workspace at /opt/app/workspace gives
		// /opt/app/mysql/.
		base = base.substring(0, base.lastIndexOf(File.separatorChar));

		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		base = base + "mysql" + File.separator;

		return base;
	}

	/**
	 * Actually get the real bin file location.
	 * @return
	 */
	public String getMysqlBinLocation(){
		return getMysqlInstallLocation() + "bin" + File.separator;
	}

	/**
	 * This is the bin location of the embedded (MXJ) version of the database.
	 */
	public String getMysqlMXJBinLocation() {
		// The embedded server's tools sit under mysql/bin/temp/bin/, which is separate from the
		// 7z.exe and mysqldump.exe folder.
		return getMysqlBinLocation() + "temp" + File.separator + "bin" + File.separator;
	}

	/**
	 * Get the version and build version of the application
	 *
	 * @return
	 */
	public static String getApplicationVersion() {
		return getApplicationVersion(true);
	}

	/**
	 * Get the version and build version of the application
	 *
	 * @return
	 */
	public static String getApplicationVersion(boolean includeBuild) {
		Map<String, AppFeatureInfo> listOfFeatureInfo = FeatureUtils.getXMLFeatureInfo();

		Set<String> keys = listOfFeatureInfo.keySet();
		// iterate to find appropriate appFeatureInfo

		String version = "";
		String build = "";
		// Entries whose display flag is "no", in any case, are skipped. If several remain, the
		// last in map iteration order wins. If none remain, the result is "".
		for (String key : keys) {
			AppFeatureInfo featureInfo = listOfFeatureInfo.get(key);
			String displayFlag = featureInfo.getDisplayFlag();

			if ("no".equalsIgnoreCase(displayFlag)) {
				continue;
			} else {
				version = featureInfo.getFeatureVersion();
				build = featureInfo.getBuildID();
			}
		}

		if (includeBuild && build.length() != 0) {
			return version + "." + build;
		} else {
			return version;
		}

	}

	/**
	 * Get the schema version of the database. THIS IS NOT
	 * the buildversion of the app itself.
	 * 
	 * @param perspectiveId
	 * @return
	 */
	public static String getDatabaseSchemaVersion(String perspectiveId) {
		RemoteDatabase idb = (RemoteDatabase)DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String version = "";
		try {
			conn = idb.createConnection();
			stmt = conn.prepareStatement(
					"SELECT ap.`value` FROM `application_property` ap WHERE ap.`name` = 'version' ORDER BY ap.`value` DESC");
			rs = stmt.executeQuery();

			if (rs.next()) {
				version = rs.getString(1);
			}
		} catch (Exception e) {
			LogUtils.log("Unable to get the app's database schema version from <app>.application_property.",
					"org.brinorel.qms.database.mysql.client", e);
		} finally {
			// Resources are released in reverse order of creation, even after a failure.
			idb.dispose(rs);
			idb.dispose(stmt);
			idb.dispose(conn);
		}

		return version;
	}

	/**
	 * Uses a secret key stored in the plugin.
	 * @return Password
	 */
	public String getCompressionPassword() {
		// A fixed encrypted key. The compression password is whatever CryptoManager decrypts it
		// to.
		String key =  "acf2203472affbd055463a1f90609f6a";
		return getCompressionPassword(key);
	}

	public static String getCompressionPassword(String key) {
		return CryptoManager.newInstance().decrypt(key);
	}

	public static String getFileName() {
		return fileName;
	}

	public static void setFileName(String fileName) {
		DatabaseBackupUtil.fileName = fileName;
	}

	/* (non-Javadoc)
	 * @see org.brinorel.qms.database.IDataBaseBackupUtil#speedUpRestore(org.brinorel.qms.database.IDatabase, int)
	 */
	@Override
	public void speedUpRestore(IDatabase database, int value) {
		RemoteDatabase idb = (RemoteDatabase)database;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = idb.createConnection();
			// The value is concatenated straight into the SQL. innodb_flush_log_at_trx_commit=1
			// flushes the InnoDB log at every commit. 0 and 2 flush less often, which makes large
			// restores faster but less durable. Errors are printed and swallowed.
			stmt = conn.prepareStatement( "SET GLOBAL innodb_flush_log_at_trx_commit="+value);
			stmt.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			idb.dispose(stmt);
			idb.dispose(conn);
		}
	}
}
