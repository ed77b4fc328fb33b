/*
 * Reports each column's class from the value in its first row, and keeps a required non-null owner
 * panel alongside the table data.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.util.Objects;

import jp.elvera.framework.ui.UneditableTableModel;

/** Table model reporting the runtime class of each column's first value. */
class ColumnClassTableModel extends UneditableTableModel {
	final FastqToVcfRnaSeqPanel owner;

	ColumnClassTableModel(FastqToVcfRnaSeqPanel owner, Object[][] data,
			Object[] columnNames) {
		super(data, columnNames);
		Objects.requireNonNull(owner);
		this.owner = owner;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// With no rows, or with a null first cell below, Object is reported instead.
		if (getRowCount() <= 0)
			return Object.class;
		Object value = getValueAt(0, column);
		return value == null ? Object.class : value.getClass();
	}
}
