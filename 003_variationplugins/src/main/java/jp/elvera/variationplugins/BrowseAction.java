package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import jp.elvera.framework.ui.AdvancedFileChooser;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * A domain class that deals with events when the Browse button is pushed.
 */
@SuppressWarnings("serial")
class BrowseAction extends AbstractAction {
  private final JTextField textField;
  final AnnotationPanel annotationPanel;

  /**
   * @param annotationPanel {@code AnnotationPanel}
   * @param textField       {@code JTextField} to which the directory name is input
   */
  BrowseAction(
      final AnnotationPanel annotationPanel,
      final JTextField textField) {
    super("Browse" + FrameworkComponentUtilities.ELLIPSIS);

    Objects.requireNonNull(annotationPanel);

    this.annotationPanel = annotationPanel;
    // The text field is not null-checked; a null field fails only when a directory is chosen.
    this.textField = textField;
  }

  /**
   * Open an AdvancedFileChooser and activate widgets.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    // Open an AdvancedFileChooser
    final var chooser = new AdvancedFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    // Output the user-selected directory
    if (chooser.showOpenDialog(annotationPanel) == JFileChooser.APPROVE_OPTION) {
      // Set a selected directory
      textField.setText(chooser.getSelectedFile().getPath());

      // Update the valid input directory flag
      if (textField.equals(annotationPanel.inputDirectoryField)) {
        annotationPanel.isValidInputDirectory = annotationPanel.validateInputDirectory();
      }

      // Update widgets
      annotationPanel.updateWidgets();
    }
  }
}
