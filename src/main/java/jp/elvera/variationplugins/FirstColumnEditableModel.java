package jp.elvera.variationplugins;

import java.util.Objects;

import javax.swing.table.DefaultTableModel;

/**
 * This class is a table model that disables the editing of
 * cells other than the first column.
 *
 */
@SuppressWarnings("serial")
class FirstColumnEditableModel extends DefaultTableModel {

  final VariantTypesPanel panel;

  FirstColumnEditableModel(VariantTypesPanel panel) {
    super();
    this.panel = Objects.requireNonNull(panel);
  }

  /**
   * Enable editing for cells in the first column and disable editing for other cells.
   *
   * @param row a row index
   * @param column a column index
   * @return true, if target cell is editable
   */
  @Override
  public boolean isCellEditable(int row, int column) {
    // Only column 0 is editable; all other cells are read-only.
    return (column == 0);
  }

}
