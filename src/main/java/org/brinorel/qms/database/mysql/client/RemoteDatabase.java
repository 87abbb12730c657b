package org.brinorel.qms.database.mysql.client;

import com.eldano.qutf.database.mysql.client.i18n.internal.Messages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.brinorel.qms.database.DatabasePlugin;
import org.brinorel.qms.database.IDataBaseBackupUtil;
import org.brinorel.qms.database.IDatabase;
import org.brinorel.qms.database.IDatabaseConfiguration;
import org.brinorel.qms.database.ui.AbstractDatabaseConfigForm;
import org.brinorel.qms.database.ui.DatabaseConfigDialog;
import org.brinorel.qms.encryption.crypto.manager.CryptoManager;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.product.DocumentRoot;
import org.brinorel.qms.product.Products;
import org.brinorel.qms.rcp.database.IRCPDatabase;
import org.brinorel.qms.rcp.session.RCPSessionManager;
import org.brinorel.qms.rcp.util.ProductUtil;
import org.brinorel.qms.util.EncryptionUtil;
import org.brinorel.qms.util.LogUtils;
import org.brinorel.qms.util.PerspectiveUtils;
import org.brinorel.qms.util.PropertiesUtil;

/**
 * Database implementation which allows for clients to specify remote
 * instances of a server.
 */
public abstract class RemoteDatabase implements IDatabase,
							   				    IRCPDatabase  {
	
	/** Key in database variable table containing current revision number */
	public static final String DATABASE_VERSION= "DATABASE_VERSION";
	
	public int archiveAnswer = SWT.NO;
	private DatabaseBackupUtil backupUtil = new DatabaseBackupUtil();
		
	/** Indicates whether or not the database is started */
	private boolean started = false;
	private boolean databaseAutoArchived = false;
	
	/**
	 * Start the database if it is not already started. This method verifies
	 * the configuration. If it fails on a client product, the user is asked
	 * to re-enter it.
	 */
	public synchronized void startDatabase() {
		// When the configured credentials fail on a client product, the configuration dialog is
		// opened on the UI thread. syncExec blocks until the dialog closes.
		if(!checkConfiguration()) {	
			Products products = getProducts();
			if(products != null)
			{
				if(products.isClient()){				
					Display.getDefault().syncExec(new Runnable()
					{
						public void run()
						{
							    DatabaseConfigDialog dialog = 
								new DatabaseConfigDialog(
									getDatabaseConfigForm());
							    dialog.open(PlatformUI.getWorkbench().
							    		getDisplay().getActiveShell());
						}
					});
							    
				}
			}
		}
		
		// started is read only after the dialog has closed. Structure setup and session
		// registration happen only for a started database.
		if(started) {		
			initializeDatabaseStructure();	
			// set current DB resource in the session. So it can be
			// retrived in other places.
			RCPSessionManager.newInstance().getCurrentSession().
				put("CURRENT_DB_RESOURCE", this);
		}
	}
	
	
	/**
	 * Reads product.xml from the workspace root. Returns null if the file is missing, cannot be
	 * loaded, or has no root element or Products entry.
	 */
	private static Products getProducts(){
		
		Resource productResource = null;
		ResourceSet resourceset=  new ResourceSetImpl();		
		
		String projectPath = ResourcesPlugin.getWorkspace()
				.getRoot().getLocation().toFile().getAbsolutePath();		
		
		File productFile = new File(projectPath+ File.separator+"product.xml");	
		
		if(!productFile.exists()){				
			 LogUtils.log(productFile.getAbsolutePath() + 
					 " doesn't exist.", 
					 "org.brinorel.qms.database.mysql.client");
			 return null;
		}		
		try{
		
			productResource =  resourceset.getResource(
					URI.createFileURI(productFile.toString()),
					true);		
			
		}catch(Exception e){
			LogUtils.log(e.getMessage(), "org.brinorel.qms.database.mysql.client", e);
		}
		
		if(productResource == null)
			return null;
		
		EList<EObject> roots= productResource.getContents();
		//if there is no entry, then:
		DocumentRoot root = null;
		if(roots.isEmpty())
			return null;
		// Only the first root is used, and it is expected to be a DocumentRoot.
		root		=   (DocumentRoot)roots.get(0); 
		return root.getProducts();
	}
	
	protected abstract void initializeDatabaseStructure();
	
	/**
	 * Stops the database after creating a backup copy
	 */
	public synchronized void stopDatabase() {
		// A backup is made only when the database was running. The flag is cleared either way.
		if(started) {
			backupDatabase();
		}
		
		started = false;
	}

	/**
	 * Check the configuration against the JDBC URL
	 * @return true if the database is started
	 */
	public boolean checkConfiguration() {
		//If the database is already started, then nothing more to do 
		if(started) return true;
		
		Connection con = null;
		try {
			// information_schema is used so the credential check does not depend on the
			// application schema existing.
			con = createConnection("information_schema");
			
			//If we get here a connection was established
			started = true;
		}
		catch(SQLException e) {
			// Connecting with the configured credentials failed, so recovery attempts run in
			// order. Only attempts 2 and 3 set started. Attempt 1 prepares the server and then
			// falls through to them.
			Connection setupCon = null;
			PreparedStatement preparedStatement = null;
			Statement statement = null;
			
			try {
				IDatabaseConfiguration config = getConfiguration();
			
				// Attempt 1 - Connect using the qmsadmin account and reset its password
				try {
					// Returns null instead of throwing, so a missing or inaccessible qmsadmin
					// account silently skips this block.
					setupCon = getConnectionForAdminUser(config);
					
					if(setupCon != null) {
						
						// Grant access to db user if exists
						grantAccessToDBUserOnUpgradeCases(setupCon);
						
						// Grants, the password update and the flush are committed together.
						setupCon.setAutoCommit(false);
						
						preparedStatement = setupCon.prepareStatement(
							"update `mysql`.`user` set `authentication_string` = password(?) where `user` = ?");
						preparedStatement.setString(1, CryptoManager.newInstance().decrypt(
							"9603ac112827908e490e1c2dbb82ce83245573a034fdc80cb0d7b148f2fe894bdd68d26ccc926b09f9e927331f7c79e5"));
						preparedStatement.setString(2, "qmsadmin");
						preparedStatement.executeUpdate();
						
						
						statement = setupCon.createStatement();
						// Direct edits to the mysql.user table take effect only after the grant
						// tables are reloaded.
						statement.execute("FLUSH PRIVILEGES");
						
						setupCon.commit();
					}
				}
				catch(SQLException sqle) {
					// A refused grant or password update falls through to attempts 2 and 3.
				}
				finally {
					// Clean up
					dispose(statement);
					dispose(preparedStatement);
					dispose(setupCon);
					// setupCon is cleared after each attempt, so a later dispose or rollback does
					// not touch a closed connection.
					setupCon = null;
				}
				
				//Attempt 2 - Connect with the configured user and the default root password,
				//then set the configured password.
				try {
					// The literal "root" is used as the password here, not as the user name.
					setupCon = createConnection(config.getDriverName(), 
												config.getUrlForDatabase("information_schema"), 
												config.getUsername(), "root");
					
					setupCon.setAutoCommit(false);
					preparedStatement = setupCon.prepareStatement(
						"update `mysql`.`user` set `authentication_string` = password(?) where `user` = ?");
					preparedStatement.setString(1, config.getPassword());
					preparedStatement.setString(2, config.getUsername());
					preparedStatement.executeUpdate();
					
					
					statement = setupCon.createStatement();
					statement.execute("FLUSH PRIVILEGES");
					
					setupCon.commit();
					started = true;
				}
				catch(SQLException sqle) {
					//If we arrived here then that did not work, so try again without a password
					dispose(statement);
					dispose(preparedStatement);
					dispose(setupCon);
					
					try {
						// Last attempt: the configured user with an empty password. A failure here
						// propagates to the outer catch and leaves started false.
						setupCon = createConnection(config.getDriverName(), 
													config.getUrlForDatabase("information_schema"), 
													config.getUsername(), "");
						
						setupCon.setAutoCommit(false);
						preparedStatement = setupCon.prepareStatement(
							"update `mysql`.`user` set `authentication_string` = password(?) where `user` = ?");
						preparedStatement.setString(1, config.getPassword());
						preparedStatement.setString(2, config.getUsername());
						preparedStatement.executeUpdate();
						
						preparedStatement.close();
						// Also removes anonymous localhost accounts (empty user and empty
						// authentication string).
						preparedStatement = setupCon.prepareStatement(
							"delete from `mysql`.`user` where length(trim(`user`)) = 0 and " +
							"length(trim(`authentication_string`)) = 0 and `host` = 'localhost'");
						preparedStatement.executeUpdate();
						
						statement = setupCon.createStatement();
						statement.execute("FLUSH PRIVILEGES");
						
						setupCon.commit();
						started = true;
					}
					finally {
						// Clean up
						dispose(statement);
						dispose(preparedStatement);
						dispose(setupCon);
						setupCon = null;
					}
				}
				finally {
					// Clean up
					dispose(statement);
					dispose(preparedStatement);
					dispose(setupCon);
					setupCon = null;
				}
			}
			catch(Throwable t) {
				// Rollback is attempted only if a connection is still held. A rollback failure
				// reports the original throwable, not the rollback error.
				if(setupCon != null) {
					try {
						setupCon.rollback();
					}
					catch(SQLException sqle) {
						ExceptionHandler.handleException(t, false);
					}
				}
																
				ExceptionHandler.handleException(t, false);
			}
			finally {
				// Clean up
				dispose(statement);
				dispose(preparedStatement);
				dispose(setupCon);
				setupCon = null;
			}
		}
		catch(Throwable t) {
			// Any failure outside the recovery block leaves the database reported as not started.
			started = false;			
			ExceptionHandler.handleException(t, false);
		}
		finally {
			// Clean up
			dispose(con);
		}
		
		// The return value always matches the started flag at this point.
		return started;
	}

	/**
	 * Grant access to the root user, first for localhost, otherwise for the loopback address.
	 */
	private void grantAccessToDBUserOnUpgradeCases(Connection con) throws SQLException {
		// A root grant for localhost is tried first. If the server rejects it, the grant is made
		// for the loopback address ('127.0.0.1'), never for any host.
		Statement statement = con.createStatement();
		try{
	    	con.setAutoCommit(false);
	   
	    	try {
	    		statement.execute("grant ALL on *.* to root@localhost");
	    	}
	    	catch(SQLException sqlError) {
	    		statement.execute("grant ALL on *.* to 'root'@'127.0.0.1'");
	    	}
	    	// Flushing the PRIVILEGES ensures that the changes to the security tables are absorbed in the db
	    	dispose(statement);
	    	statement = con.createStatement();
			statement.execute("FLUSH PRIVILEGES");
	    	con.commit();
	    }finally{
	    	dispose(statement);
	    }
	}

	/**
	 * Connects as the qmsadmin account.
	 * @param config the database configuration
	 * @return the connection, or null if it could not be established
	 */
	private Connection getConnectionForAdminUser(IDatabaseConfiguration config) {
		// Any failure, including in decryption or driver loading, is turned into a null
		// connection.
		Connection setupCon;
		try {
			setupCon = createConnection(config.getDriverName(), 
										config.getUrlForDatabase("information_schema"),
										"qmsadmin", 
										CryptoManager.newInstance().decrypt("012beff7c3b2ccd7c5bee6cd0838e07f"));
		}
		catch(Exception e) {
			setupCon = null;
		}
		return setupCon;
	}
	
	/**
	 * Creates a JDBC connection using the given schema
	 * @return
	 * @throws Exception 
	 */
	protected Connection createConnection(String schema) throws Exception {
		IDatabaseConfiguration config = getConfiguration();
		
		// Uses the configured user and password against the given schema.
		return createConnection(config.getDriverName(), 
								config.getUrlForDatabase(schema), 
								config.getUsername(), 
								config.getPassword());
	}
	
	/**
	 * Creates a JDBC connection to the database for a non-default schema
	 * 
	 * @param drivername Fully qualified classname of the jdbc driver
	 * @param url JDBC URL
	 * @param name Username
	 * @param password Password
	 * @return
	 * @throws Exception
	 */
	protected Connection createConnection(String drivername,
										  String url, 
										  String name, 
										  String password) throws Exception {
									
		//Load and driver
		Class.forName(drivername);
		
		//Setup the credentials and connect
		return DriverManager.getConnection(url, name, password);		
	}
	
	/**
	 * Creates a JDBC connection to the default database schema
	 * @return
	 * @throws Exception 
	 */
	protected Connection createConnection() throws Exception{					
		IDatabaseConfiguration config = getConfiguration();
				
		return createConnection(config.getSchema());
	}
	
	/**
	 * Hook called by stopDatabase. It does nothing here.
	 */
	protected void backupDatabase() {	
	}

	/** 
	 * Archives the database 
	 */
	public void archiveDatabase() {
		Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);
		dialog.setCancelable(true);
		
		try {
			// fork=true runs the work off the UI thread, so the result dialog below must go
			// through syncExec.
			dialog.run(true, true, new IRunnableWithProgress() {
				@Override
			    public void run(IProgressMonitor monitor) throws InterruptedException{
					monitor.beginTask(Messages.RemoteDatabase_DatabaseBackup_monitor_label, IProgressMonitor.UNKNOWN);
					// set monitor title with results summary
					monitor.setTaskName(Messages.RemoteDatabase_DatabaseBackup_monitor_label);
					
					IDataBaseBackupUtil.ReturnVal returnVal = backupUtil.archiveDatabase(getPerspective());

					if(monitor.isCanceled()){
						monitor.setTaskName(Messages.RemoteDatabase_DatabaseBackupMonitor_cancelled_text);
					} else if(returnVal == IDataBaseBackupUtil.ReturnVal.SUCCESS) {
						monitor.setTaskName(Messages.RemoteDatabase_DatabaseBackupMonitor_successful_text);
					} else {
						monitor.setTaskName(Messages.RemoteDatabase_DatabaseBackupMonitor_unsuccessful_text);
					} 
					
					// On cancel or failure, any partly written .7z archive is removed so it is not
					// taken for a valid backup.
					if(monitor.isCanceled() || returnVal != IDataBaseBackupUtil.ReturnVal.SUCCESS) {
						try {
							Files.deleteIfExists(FileSystems.getDefault().getPath(DatabaseBackupUtil.getFileName()+".7z"));
						} catch (IOException e) {
							ExceptionHandler.handleException(e, this.getClass().getSimpleName(), false);
						}
					}
					
					// Cancellation is read again here, so a cancel that arrives after the task
					// name was set is still reported.
					Display.getDefault().syncExec(new DatabaseBackupResultRunner(dialog, monitor.isCanceled(), returnVal));
					
					monitor.worked(1);
						
					monitor.done();
				}
			});
		} catch (InterruptedException | InvocationTargetException e) {
			ExceptionHandler.handleException(e, this.getClass().getSimpleName(), false);
		}
	}
	
	/** 
	 * Restores a backup version of the database
	 * 
	 * @return the return code of the restore
	 */
	public int restoreDatabase(String type) {		
		return backupUtil.restore(getConfiguration(), type);
	}
	
	public void restoreBackup(String archiveName){
		backupUtil.restore(archiveName, getConfiguration());
	}
	
	/**
	 * Creates the database configuration form for this database
	 * @return
	 */
	protected AbstractDatabaseConfigForm getDatabaseConfigForm() {		
		AbstractDatabaseConfigForm form= new DatabaseConfigForm();
		form.setDatabase(this);
		form.setPreferences(getConfiguration().getPreferenceStore());
		return form;
	}
	
	
	/**
	 * Determines whether the database should be archived now.
	 * @return SWT.YES to archive, SWT.NO otherwise
	 */
	public int databaseNeedsArchiving(){	
		// Defaults to 0 (the epoch). A missing or unparsable LAST_ARCHIVE_TIME therefore always
		// counts as overdue.
		long lastArchiveTime=0;
		try {
			lastArchiveTime = Long.parseLong(PropertiesUtil.getProperty("LAST_ARCHIVE_TIME","0"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Calendar lastArchiveDate = Calendar.getInstance();
		lastArchiveDate.setTimeInMillis(lastArchiveTime);
		
		//must do a backup in seven days if it has not been done.
		Calendar today = Calendar.getInstance();
		// The cutoff is seven days before now. A last archive 10 days ago is before the cutoff, so
		// archiving is forced without asking. One 3 days ago is not.
		today.add(Calendar.DAY_OF_MONTH, -7);
	
		if(lastArchiveDate.before(today)){
			archiveAnswer = SWT.YES;
		}else{
			String key = "archiveOption";
			String archiveOption = PropertiesUtil.getProperty(key, "0");
			LogUtils.log("archiveOption from properties is " + archiveOption, "org.brinorel.qms.database.mysql.client");
			
			// Only "1" (ask the user) and "2" (archive without asking) are valid. Any other value
			// is reset to "1" and saved.
			if(!(archiveOption.equals("1") || archiveOption.equals("2")))
			{
				archiveOption = "1";
				PropertiesUtil.setProperty(key, archiveOption);
			}
			
			if(archiveOption.equals("1"))
			{
				// A one-element array lets the UI runnable hand the answer back to this thread.
				final int[] result = new int[1];
				PlatformUI.getWorkbench().getDisplay().syncExec(	
					new Runnable(){	
						@Override
						public void run()	{							
							String application = PerspectiveUtils.getPerspectiveName(getPerspective());
							String[] buttons = {"&Yes", "&No"};
					        MessageDialog messageDia = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
					        	"Backup " + application + " Database", null, //title, iconName
					    		"Current backup location is: " + DatabaseBackupUtil.getArchiveFolderLocation(DatabasePlugin.getDefault().
					    			getEmbeddedDatabase(getPerspective()).getConfiguration().getPreferenceStore()) +
					    			"\n\n" + "Would you like to backup the database?", MessageDialog.QUESTION, buttons,
								    0) {
							
								@Override
								protected Button createButton(Composite parent, int id,
										String label, boolean defaultButton) {
									// The close button is never created, and closing the shell is
									// ignored, so the user must choose Yes or No.
									if(id == IDialogConstants.CLOSE_ID) return null;
									return super.createButton(parent, id, label, defaultButton);
								}
								
								@Override
								protected boolean canHandleShellCloseEvent() {
									return false;
								}
							};
					        result[0] = messageDia.open();
						 }
					}			
				);

				
				// Index 0 is the "&Yes" button.
				if(result[0] == 0)
				{
					archiveAnswer = SWT.YES;	
				}
				else
				{
					archiveAnswer = SWT.NO;
				}
			}
			else
			{
				archiveAnswer = SWT.YES;
			}
		}
		
		// The answer is also kept in the public archiveAnswer field.
		return archiveAnswer;
	}
	
	/**
	 * Checks whether or not the specific database exists
	 * 
	 * @param con
	 * @param name
	 * @return True if the database already exists, false otherwise
	 * @throws SQLException	
	 */
	protected boolean databaseExists(Connection con, String name) throws SQLException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try {
			// count(*) > 0 always yields one row. The no-row check returns false anyway.
			statement = con.prepareStatement("SELECT count(*) > 0 FROM information_schema.SCHEMATA where schema_name=?");
			statement.setString(1, name);
			resultSet = statement.executeQuery();
			
			if(!resultSet.next()) {
				return false;
			}
			
			return resultSet.getBoolean(1);
		}
		finally {
			dispose(resultSet);
			dispose(statement);
		}
	}
	
	/**
	 * Creates the specific database
	 * 
	 * @param con
	 * @param name
	 * @throws SQLException
	 */
	protected void createDatabase(Connection con, String name) throws SQLException {		
		Statement statement = null;
		
		try {
			statement = con.createStatement();
			statement.execute("create database " + name);
		}
		finally  {
			dispose(statement);
		}
	}
	
	/**
	 * Returns true if this database is started, false otherwise.
	 * 
	 * @return
	 */
	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Release acquired Statement
	 * 
	 * @param statement
	 */
	protected void dispose(Statement statement) {
		// Close errors are ignored so cleanup in finally blocks never replaces an exception
		// already being thrown.
		if(statement != null)
			try {
				statement.close();
			} catch (SQLException e) {
			}
	}
	
	/**
	 * Release acquired ResultSet
	 * 
	 * @param resultSet
	 */
	protected void dispose(ResultSet resultSet) {
		if(resultSet != null)
			try {
				resultSet.close();
			} catch (SQLException e) {
			}
	}
	
	/**
	 * Release acquired Connection
	 * 
	 * @param connection
	 */
	protected void dispose(Connection connection) {
		if(connection != null)
			try {
				connection.close();
			} catch (SQLException e) {
			}
	}
	
	/**
	 * Release the MySQL lock
	 * 
	 * @param con
	 * @param lock_name
	 */
	protected void releaseLock(Connection con, String lock_name) {
		PreparedStatement statement = null;
		
		try {
			// Errors are ignored, so a lock that was never held or has already expired does not
			// fail the caller.
			statement = con.prepareStatement("SELECT RELEASE_LOCK(?)");
			statement.setString(1, lock_name);
			statement.execute();
		}
		catch(SQLException e) {
			//Do nothing
		}
		finally {
			dispose(statement);
		}
	}
	
	/**
	 * Get the MySQL lock with the given name, waiting at most 100 seconds.
	 * 
	 * @param con The database connection
	 * @param lock_name The name of the lock
	 * @throws SQLException
	 */
	protected void getLock(Connection con, String lock_name) throws SQLException  {
		PreparedStatement statement = null;
		
		try {
			// GET_LOCK waits up to 100 seconds for the lock.
			statement = con.prepareStatement("SELECT GET_LOCK(?, 100)");
			statement.setString(1, lock_name);
			statement.execute();
		}
		finally {
			dispose(statement);
		}
	}
	
	public boolean isLocalHost()
	{
		IDatabaseConfiguration config = getConfiguration();		

		String url = config.getServername();
		// Only these three literal spellings count as local. Host names that resolve to the
		// loopback address do not match.
		if (url.equalsIgnoreCase( "localhost") || url.equals( "127.0.0.1") || "::1".equals( url))
			return true;		

		return false;
	}

	/**
	 * @return the databaseAutoArchived
	 */
	public boolean isDatabaseAutoArchived() {
		return databaseAutoArchived;
	}

	/**
	 * @param databaseAutoArchived the databaseAutoArchived to set
	 */
	public void setDatabaseAutoArchived(boolean databaseAutoArchived) {
		this.databaseAutoArchived = databaseAutoArchived;
	}

	/**
	 * Clears security questions, password history and lock counters, then resets the current
	 * password, all in one transaction. Returns 0 on success and -1 on any failure after rolling
	 * back.
	 */
	public int resetApplicationAccountForUser(String userId)
	{
		Connection con = null;
	    PreparedStatement stmt = null;
	    // Both values are derived from userId before any connection is opened.
	    String userName = getUserName( userId);
		String password = getPassword( userId);
	    
		int retVal = 0;
		try {
			con = createConnection();
			con.setAutoCommit(false);
			
			// delete security questions
			stmt = con.prepareStatement(
	            "DELETE FROM `security_question` WHERE `security_question`.`user_id` = ?");
			stmt.setString(1, userName);
			stmt.executeUpdate();	 
			stmt.close();
			
			// delete passwords history
			stmt = con.prepareStatement(
		           "DELETE FROM `password` WHERE `password`.`user_id` = ? AND `password`.`row_id` <> 0");
		   stmt.setString(1, userName);
		   stmt.executeUpdate();	   
		   stmt.close();

		   // reset account lock counters
		   stmt = con.prepareStatement(
		         "UPDATE `users` SET `lock_counter` = 0, `security_question_lock_counter` = 0 WHERE `id` = ?");
		   stmt.setString(1, userName);
		   stmt.executeUpdate();	   
		   stmt.close();

		   // reset user account password
		   stmt = con.prepareStatement(
		         "UPDATE `password` SET `PASSWORD`= ? WHERE `USER_ID`=? and"+
		   		 "`ROW_ID`='0'");
		   stmt.setString(1, password);
		   stmt.setString(2, userName);
		   stmt.executeUpdate();	   
		   stmt.close();
		   
		   con.commit();
		} catch (Exception e) {
			try {
				if(con != null) {
					con.rollback();
				}
			}  catch (SQLException e1) {
				LogUtils.log("Error rolling back " +
						ProductUtil.getActiveProduct().toLowerCase() + " system account.", "org.brinorel.qms.database.mysql.client", e1);
				return -1;
			}
			LogUtils.log(e.getMessage(), "org.brinorel.qms.database.mysql.client", e);
			return -1;
		}
		finally {
			//Always close the connections and statements, regardless of error
			//or not
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(SQLException e) {
					//Do nothing, just releasing the statement
				}
			}
			
			if(con != null) {
				try {
					con.close();
				}
				catch(SQLException e) {
					//Do nothing, just releasing the connection
				}
			}
		}

		return retVal;
	}
	
	private String getUserName(String userId) {
		String userName = userId;
		// Only "jhaven" is stored under an encrypted id. Every other id is used as given.
		if(userId.equals("jhaven")){
			userName = EncryptionUtil.enNoException(userId.toLowerCase()) ;
		}
		return userName;
	}
	
	private String getPassword( String userId) {
		// The new password is the SecurityManager encryption of the id itself.
		return org.brinorel.qms.security.manager.SecurityManager.newInstance().encrypt(userId);
	}
}
