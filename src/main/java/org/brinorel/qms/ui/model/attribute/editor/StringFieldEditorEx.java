package org.brinorel.qms.ui.model.attribute.editor;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A string field editor that fills its label and text into the parent's own layout, and hands out
 * its controls.
 */
public class StringFieldEditorEx extends StringFieldEditor {

	public StringFieldEditorEx(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	/**
	 * Unlike FieldEditor, leaves the parent's layout as it is.
	 */
	@Override
	protected void createControl(Composite parent) {
		doFillIntoGrid(parent, getNumberOfControls());
	}

	/**
	 * @return the label and the text
	 */
	public Control[] getControls(Composite parent) {
		return new Control[] { getLabelControl(parent), getTextControl(parent) };
	}

	@Override
	public Text getTextControl() {
		return super.getTextControl();
	}

	public Control getFocusControl() {
		return getTextControl();
	}
}
