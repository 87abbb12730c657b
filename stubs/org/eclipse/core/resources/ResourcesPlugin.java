package org.eclipse.core.resources;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the Eclipse workspace, which needs a running OSGi workbench. The workspace is the
 * folder that the system property osgi.instance.area names (default stubs/workspace); a project is
 * the folder of its name in it.
 */
public class ResourcesPlugin {

	public static IWorkspace getWorkspace() {
		final IPath location = Path.fromOSString(
				new File(System.getProperty("osgi.instance.area", "stubs/workspace")).getAbsolutePath());
		return () -> new IWorkspaceRoot() {
			@Override
			public IPath getLocation() {
				return location;
			}

			@Override
			public IProject getProject(String name) {
				return () -> location.append(name);
			}
		};
	}
}
