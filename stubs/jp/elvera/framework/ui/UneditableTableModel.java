// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import javax.swing.table.DefaultTableModel;

/**
 * A table model whose cells cannot be edited.
 */
public class UneditableTableModel extends DefaultTableModel {

	public UneditableTableModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
