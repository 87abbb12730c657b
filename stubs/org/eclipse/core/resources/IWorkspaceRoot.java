package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

/** Stand-in for the Eclipse workspace root (see ResourcesPlugin): its folder and its projects. */
public interface IWorkspaceRoot {

	IPath getLocation();

	IProject getProject(String name);
}
