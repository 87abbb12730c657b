package org.brinorel.qms.ui.widget;

import org.eclipse.swt.widgets.Control;

/**
 * The look that forms give their widgets: a style for each kind of widget and the setup of a
 * control once it is made.
 */
public interface IWidgetSettings {

	/**
	 * @param key a widget kind such as "Composite.Style" or "Button.Style"
	 * @return the SWT style bits for it
	 */
	int getStyle(String key);

	void setupControl(Control control);
}
