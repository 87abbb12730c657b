package org.brinorel.qms.database;

/**
 * A database of one perspective: its configuration and the check that it can be reached.
 */
public interface IDatabase {

	IDatabaseConfiguration getConfiguration();

	/**
	 * @return true if the database can be reached with its configuration
	 */
	boolean checkConfiguration();

	String getPerspective();
}
