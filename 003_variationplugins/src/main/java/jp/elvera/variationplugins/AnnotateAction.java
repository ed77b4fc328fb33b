package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import jp.elvera.framework.ui.ProgressDialog;

/**
 * A domain class that annotates VCF files.
 */
@SuppressWarnings("serial")
class AnnotateAction extends AbstractAction {
  final AnnotationPanel annotationPanel;

  /**
   * @param annotationPanel {@code AnnotationPanel}
   */
  public AnnotateAction(final AnnotationPanel annotationPanel) {
    super("Annotate");

    Objects.requireNonNull(annotationPanel);

    this.annotationPanel = annotationPanel;
  }
  
  /**
   * Create an array of {@code File} and get a genome name from {@code JTable}. Finally, try to open {@code ProgressDialog}.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    // Recall the input directory
    final var directory = new File(annotationPanel.inputDirectoryField.getText());

    // Warn the user of an invalid directory
    if (directory.isDirectory() && directory.exists()) {
      // Get VCF files
      final var files = directory.listFiles(new VcfFileFilter());

      // Get a selected genome name
      final var genomeName = (String) annotationPanel.genomeTable.getValueAt(
          annotationPanel.genomeTable.getSelectedRow(), 0);

      // Create a background worker
      final var worker = new AnnotateVcfWorker(annotationPanel, files, genomeName);

      // Open a progress dialog
      final var progressDialog = new ProgressDialog(annotationPanel, worker);
      progressDialog.setSize(350, 150);
      // A null parent centres the dialog on the screen, not on the panel.
      progressDialog.setLocationRelativeTo(null);
      progressDialog.setVisible(true);
    } else {
      JOptionPane.showMessageDialog(annotationPanel,
          annotationPanel.inputDirectoryField.getText() + " is an invalid directory",
          annotationPanel.getTitle(),
          JOptionPane.WARNING_MESSAGE);
    }
  }
}
