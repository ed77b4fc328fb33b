package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

/**
 * A FocusAdapter to set the valid flag of the input directory and to control to activate the widgets on FOCUS LOST.
 */
class InputDirectoryFocusListener extends FocusAdapter {
  final AnnotationPanel owner;

  /**
   * @param owner ancestor {@code AnnotationPanel}
   */
  InputDirectoryFocusListener(final AnnotationPanel owner) {
    super();

    Objects.requireNonNull(owner);

    this.owner = owner;
  }

  /**
   * Update the valid directory flag and reactivate the widgets.
   */
  @Override
  public void focusLost(final FocusEvent e) {
    // Change the mode of the valid directory flag
    this.owner.isValidInputDirectory = this.owner.validateInputDirectory();
    this.owner.updateWidgets();
  }
}
