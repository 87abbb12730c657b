package org.eclipse.core.resources;

/** Stand-in for the Eclipse workspace (see ResourcesPlugin): only its root. */
public interface IWorkspace {

	IWorkspaceRoot getRoot();
}
