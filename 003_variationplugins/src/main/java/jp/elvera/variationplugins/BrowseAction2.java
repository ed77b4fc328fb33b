package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import jp.elvera.framework.ui.AdvancedFileChooser;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

/**
 * This class selects a directory.
 *
 */
public class BrowseAction2 extends AbstractAction {

  private final JTextField textField;

  final CaseGroupPanel panel;

  BrowseAction2(CaseGroupPanel panel, JTextField textField) {
    super("Browse" + FrameworkComponentUtilities.ELLIPSIS);
    this.panel = Objects.requireNonNull(panel);
    this.textField = textField;
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    AdvancedFileChooser fileChooser = new AdvancedFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    // The case group list is refreshed only after a directory is chosen.
    if (fileChooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
      textField.setText(fileChooser.getSelectedFile().getPath());
      panel.setDirectoryFilesToCaseGroup();
    }

  }

}
