package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/** Stand-in for an Eclipse workbench window (see PlatformUI). */
public interface IWorkbenchWindow {

	Shell getShell();
}
