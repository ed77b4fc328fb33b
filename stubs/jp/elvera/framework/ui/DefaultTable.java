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
}
