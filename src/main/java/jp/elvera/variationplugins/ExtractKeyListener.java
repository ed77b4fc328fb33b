package jp.elvera.variationplugins;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

/**
 * This class is a listener pressing key on a text field in this plugin application.
 *
 */
class ExtractKeyListener extends KeyAdapter {

  final FilterByExonFrame panel;

  /**
   * Constructs a listener.
   *
   * @param panel A parent panel
   */
  ExtractKeyListener(FilterByExonFrame panel) {
    this.panel = Objects.requireNonNull(panel);
  }

  /**
   * The extract button state is recomputed after every key release in the field.
   */
  @Override
  public void keyReleased(KeyEvent e) {
    panel.setExtractButtonEnabled();
  }

}
