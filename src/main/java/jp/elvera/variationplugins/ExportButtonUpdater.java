/*
 * Listens to both group list models and re-evaluates the frame's export button on every addition,
 * removal or content change.
 */
package jp.elvera.variationplugins;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class ExportButtonUpdater implements ListDataListener {

  final AggregateVariantsFrame frame;

  ExportButtonUpdater(AggregateVariantsFrame frame) {
    this.frame = frame;
  }

  /**
   * All three callbacks run the same re-check.
   */
  @Override
  public void intervalAdded(ListDataEvent e) {
    frame.setExportButtonEnabled();
  }

  @Override
  public void intervalRemoved(ListDataEvent e) {
    frame.setExportButtonEnabled();
  }

  @Override
  public void contentsChanged(ListDataEvent e) {
    frame.setExportButtonEnabled();
  }
}
