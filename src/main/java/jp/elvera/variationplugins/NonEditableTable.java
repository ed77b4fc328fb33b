/*
 * A table that refuses edits in every cell and keeps a non-null reference to the annotation frame
 * it was built with.
 */
package jp.elvera.variationplugins;

import java.util.Objects;

import jp.elvera.framework.ui.DefaultTable;

class NonEditableTable extends DefaultTable {
  final AnnotateVcfFrame annotationPanel;

  /**
   * @param annotationPanel {@code AnnotateVcfFrame}
   */
  NonEditableTable(final AnnotateVcfFrame annotationPanel) {
    super();

    Objects.requireNonNull(annotationPanel);

    this.annotationPanel = annotationPanel;
  }

  /**
   * Make the table uneditable.
   */
  @Override
  public boolean isCellEditable(final int rowIndex, final int columnIndex) {
    // Both indexes are ignored, so no row or column ever becomes editable.
    return false;
  }
}
