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
public class DirectoryTransferHandler extends AbstractFileTransferHandler {

  final CaseGroupPanel panel;

  /**
   * Constructs an object with the specified text component.
   *
   * @param panel A parent panel
   * @param textComponent A text component that is the transfer source
   */
  public DirectoryTransferHandler(CaseGroupPanel panel, JTextComponent textComponent) {
    super(textComponent);
    this.panel = Objects.requireNonNull(panel);
  }

  @Override
  public boolean importData(TransferHandler.TransferSupport support) {

    boolean result = super.importData(support);

    // The case group files are reloaded only when the drop succeeded.
    if (result) {
      panel.setDirectoryFilesToCaseGroup();
    }

    return result;

  }

  @Override
  protected boolean accept(File file) {
    // Only directories are accepted, so dropping plain files is refused.
    return file.isDirectory();
  }

}
