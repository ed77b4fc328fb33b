package jp.elvera.variationplugins;

import java.io.File;
import java.util.Objects;

import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import jp.elvera.framework.ui.AbstractFileTransferHandler;

/**
 * This class is a TransferHandler of a text component in this plugin application.
 *
 */
class InputDirectoryTransferHandler extends AbstractFileTransferHandler {

  final AnnotateVcfFrame panel;

  /**
   * Constructs an object with the specified text component.
   *
   * @param panel A panel
   * @param textComponent A text component that is the transfer source
   */
  public InputDirectoryTransferHandler(AnnotateVcfFrame panel, JTextComponent textComponent) {
    super(textComponent);
    this.panel = Objects.requireNonNull(panel);
  }

  /**
   * Transfers the data received via the clipboard.
   *
   * @param support Support for the data transformation process
   * @return true, if transfer processing was successful
   */
  @Override
  public boolean importData(TransferHandler.TransferSupport support) {

    // The base handler does the actual import; panel state is refreshed only when it reports
    // success, so a rejected drop leaves validation untouched.
    boolean result = super.importData(support);

    if (result) {

      // Only drops onto the input directory field change its validity flag; drops on other
      // components still refresh the buttons below.
      if (support.getComponent().equals(panel.inputDirectoryField)) {
        panel.isValidInputDirectory = panel.validateInputDirectory();
      }

      panel.updateAnnotateButton();

    }

    return result;

  }

  /**
   * Evaluates whether a file is acceptable for transfer.
   *
   * @param file A file to be evaluated
   * @return true, if the file is acceptable
   */
  @Override
  protected boolean accept(File file) {
    // Only directories are accepted, so dropping plain files is refused.
    return file.isDirectory();
  }

}
