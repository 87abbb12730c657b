package org.brinorel.qms.database;

/**
 * Archives a database and tunes it for a restore.
 */
public interface IDataBaseBackupUtil {

	/** The outcome of an archive. */
	enum ReturnVal {
		SUCCESS, SQLFILENOTCREATED, MYSQLDUMPFAIL, FILEIOEXCEPTION, INTERRUPTEDEXCEPTION, S7ZIPPROCESSFAIL,
		S7ZIPFILENOTCREATED, S7ZIPPROCESSNOTSTARTED, ARCHIVENAMENULL, PASSWORDNOTFOUND, MYSQLBINLOCALENULL
	}

	ReturnVal archiveDatabase(String perspectiveId);

	void speedUpRestore(IDatabase database, int value);
}
