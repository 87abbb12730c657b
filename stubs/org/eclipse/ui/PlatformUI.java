package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the Eclipse workbench, which needs a running OSGi workbench: the display and one
 * workbench window whose shell is made on the display's thread at first use.
 */
public class PlatformUI {

	private static Shell windowShell;

	public static IWorkbench getWorkbench() {
		return new IWorkbench() {
			@Override
			public Display getDisplay() {
				return Display.getDefault();
			}

			@Override
			public IWorkbenchWindow getActiveWorkbenchWindow() {
				return () -> {
					if (windowShell == null || windowShell.isDisposed()) {
						windowShell = new Shell(getDisplay());
					}
					return windowShell;
				};
			}
		};
	}
}
