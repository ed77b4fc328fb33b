/*
 * Renders list cells with the default look but shows only a file's name instead of its full path.
 * Values that are not files keep the default text.
 */
package jp.elvera.variationplugins;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class FileNameCellRenderer extends DefaultListCellRenderer {

	protected FileNameCellRenderer() {
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Super runs first so colors, border and font are set before the text is replaced.
		super.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);
		if (value instanceof File)
			this.setText(((File) value).getName());
		return this;
	}
}
