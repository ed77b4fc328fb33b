/*
 * Re-applies the directory field to the frame each time that field loses focus.
 */
package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DirectoryFocusListener extends FocusAdapter {
  final AggregateVariantsFrame frame;

  DirectoryFocusListener(AggregateVariantsFrame frame) {
    this.frame = frame;
  }

  @Override
  public void focusLost(FocusEvent e) {
    frame.setDirectoryFilesToCaseGroup();
  }
}
