/*
 * Re-evaluates the frame's aggregate button after each key release in the target ID field.
 */
package jp.elvera.variationplugins;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TargetIdKeyListener extends KeyAdapter {
  final AggregateVariantsFrame frame;

  TargetIdKeyListener(AggregateVariantsFrame frame) {
    this.frame = frame;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    frame.setAggregateButtonEnabled();
  }
}
