package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

/** Stand-in for an Eclipse workspace project (see ResourcesPlugin): only its folder. */
public interface IProject {

	IPath getLocation();
}
