/*
 * Table model for the variant type list. Only the check box column is editable; type names stay
 * read-only.
 */
package jp.elvera.variationplugins;

import javax.swing.table.DefaultTableModel;

class VariantTypeTableModel extends DefaultTableModel {
	final VariantTypesPanel panel;

	VariantTypeTableModel(VariantTypesPanel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == VariantTypesPanel.CHECK_COLUMN;
	}
}
