package org.brinorel.qms.rcp.database;

import org.brinorel.qms.database.IDatabase;

/**
 * A database of the RCP application, kept in the session as CURRENT_DB_RESOURCE.
 */
public interface IRCPDatabase extends IDatabase {
}
