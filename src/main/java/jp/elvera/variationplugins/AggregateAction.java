/*
 * Starts the per-exon aggregation. It first checks that a genome is loaded and that the files of
 * both groups pass the frame's readability check. It then gives the control files followed by the
 * case files, with the typed target ID, to an AggregateWorker shown through a ProgressDialog.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.ui.ProgressDialog;

import org.apache.commons.lang3.ArrayUtils;

class AggregateAction extends BaseAggregateAction {

  final AggregateVariantsFrame frame;

  AggregateAction(AggregateVariantsFrame frame) {
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement() == null) {
      JOptionPane.showMessageDialog(SubioPlatform.getInstance().getMainFrame(),
          "No Genome is loaded.", "Aggregate Variants per Exon",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    final var controlFileModel = (FileListModel) frame.controlGroupList.getModel();
    final var caseFileModel = (FileListModel) frame.caseGroupList.getModel();
    File[] controlFiles = controlFileModel.elements();
    File[] caseFiles = caseFileModel.elements();

    // If either group fails the readability check, the action ends before any worker is created.
    if (!frame.isReadableFiles(controlFiles) || !frame.isReadableFiles(caseFiles))
      return;

    // Control files come first in the combined array, but the worker keys its results by File, so
    // the order only changes the sequence of progress messages.
    final var worker = new AggregateWorker(frame, ArrayUtils.addAll(controlFiles, caseFiles),
        frame.targetIDField.getText());
    final var progressDialog = new ProgressDialog(frame, worker);
    progressDialog.setSize(300, 150);
    // A null argument centres the dialog on the screen.
    progressDialog.setLocationRelativeTo(null);
    progressDialog.setVisible(true);
  }

}
