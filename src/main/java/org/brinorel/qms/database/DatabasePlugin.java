package org.brinorel.qms.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Holds the database of each perspective and the workspace project that keeps the database files.
 */
public class DatabasePlugin {

	/** Name of the workspace project that holds the backup folder. */
	public static final String DATABASE_PROJECT = "database";

	private static final DatabasePlugin plugin = new DatabasePlugin();

	private final Map<String, IDatabase> databases = new ConcurrentHashMap<String, IDatabase>();

	public static DatabasePlugin getDefault() {
		return plugin;
	}

	/**
	 * Registers the database of a perspective.
	 */
	public void addDatabase(String perspectiveId, IDatabase database) {
		databases.put(perspectiveId, database);
	}

	/**
	 * @return the database registered for the perspective, or null
	 */
	public IDatabase getEmbeddedDatabase(String perspectiveId) {
		return databases.get(perspectiveId);
	}

	/**
	 * @return the database project, its folder created when missing
	 */
	public static IProject getDatabaseProject() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(DATABASE_PROJECT);
		project.getLocation().toFile().mkdirs();
		return project;
	}
}
