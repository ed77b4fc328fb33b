package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

/**
 * This class is a listener that updates the case group files when the focus is lost.
 *
 */
class FocusRefreshListener extends FocusAdapter {

  final AggregateVariantsFrame2 panel;

  /**
   * Constructs an object.
   *
   * @param panel A parent panel
   */
  FocusRefreshListener(AggregateVariantsFrame2 panel) {
    this.panel = Objects.requireNonNull(panel);
  }

  @Override
  public void focusLost(FocusEvent e) {
    // The case group files are reloaded each time the field loses focus, even if its text is
    // unchanged.
    panel.setDirectoryFilesToCaseGroup();
  }

}
