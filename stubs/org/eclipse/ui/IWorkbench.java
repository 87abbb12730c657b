package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

/** Stand-in for the Eclipse workbench (see PlatformUI). */
public interface IWorkbench {

	Display getDisplay();

	IWorkbenchWindow getActiveWorkbenchWindow();
}
