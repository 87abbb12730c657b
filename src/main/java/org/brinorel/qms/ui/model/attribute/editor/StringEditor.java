package org.brinorel.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.brinorel.qms.ui.widget.IWidgetSettings;

/**
 * Edits a string value with a labelled text field.
 */
public class StringEditor {

	private final IWidgetSettings settings;
	private String labelText = "";
	private Object value;
	private StringFieldEditorEx fieldEditor;

	public StringEditor(IWidgetSettings settings) {
		this.settings = settings;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public void setValue(Object value) {
		this.value = value;
		if (fieldEditor != null) {
			fieldEditor.setStringValue(value == null ? "" : value.toString());
		}
	}

	/**
	 * @return the text in the field as typed, or the value set while there is no field
	 */
	public Object getValue() {
		if (fieldEditor != null && !fieldEditor.getTextControl().isDisposed()) {
			return fieldEditor.getStringValue();
		}
		return value;
	}

	/**
	 * Makes the field editor in the parent on the first call; later calls return it, whatever the
	 * parent.
	 */
	public StringFieldEditorEx getFieldEditor(Composite parent) {
		if (fieldEditor == null) {
			fieldEditor = new StringFieldEditorEx(labelText, labelText, parent);
			for (Control control : fieldEditor.getControls(parent)) {
				settings.setupControl(control);
			}
			setValue(value);
		}
		return fieldEditor;
	}

	public void dispose() {
		if (fieldEditor != null) {
			fieldEditor.dispose();
			fieldEditor = null;
		}
	}
}
