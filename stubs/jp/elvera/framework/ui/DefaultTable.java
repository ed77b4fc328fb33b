// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table that sorts and filters its rows through a {@link javax.swing.table.TableRowSorter},
 * made anew for each model.
 */
public class DefaultTable extends JTable {

	public DefaultTable() {
		setAutoCreateRowSorter(true);
	}

	public DefaultTable(TableModel model) {
		super(model);
		setAutoCreateRowSorter(true);
	}

	/**
	 * The class of the column's first value, so a column of Booleans shows and edits check boxes.
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		Object value = getModel().getRowCount() > 0 ? getModel().getValueAt(0, convertColumnIndexToModel(column)) : null;
		return value != null ? value.getClass() : super.getColumnClass(column);
	}
}
