package org.brinorel.qms.ui.widget;

import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * The dialog look: push buttons, plain composites, and the dialog font on every control.
 */
public class WidgetSettings implements IWidgetSettings {

	private static final Map<String, Integer> STYLES = Map.of("Composite.Style", SWT.NONE, "Button.Style", SWT.PUSH);

	@Override
	public int getStyle(String key) {
		return STYLES.getOrDefault(key, SWT.NONE);
	}

	@Override
	public void setupControl(Control control) {
		control.setFont(JFaceResources.getDialogFont());
	}
}
