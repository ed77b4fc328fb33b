/*
 * Starts the per-exon scan when the user asks for it. It first checks that a table is selected and
 * that every listed file is readable. It then hands the control and case files and the typed
 * target ID to an ExonVariantTypeWorker, which runs behind a ProgressDialog.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.JOptionPane;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.ui.ProgressDialog;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Aggregate Exon Action
 */
class AggregateExonAction extends BaseAggregateAction {
    final AggregateVariantsFrame frame;

    AggregateExonAction(AggregateVariantsFrame frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // 操作ミス対策の早期リターン
        var selectedTable = SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement();

        // Without a selected table the worker would have no entries to search, so the user is
        // warned and nothing starts.
        if (selectedTable == null) {
            JOptionPane.showMessageDialog(
                    SubioPlatform.getInstance().getMainFrame(),
                    "No Genome is loaded.",
                    "Aggregate Variants per Exon",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Modelが更新されているのでModelから改めて取得
        var controlFiles = ((FileListModel) frame.controlGroupList.getModel()).elements();
        var caseFiles = ((FileListModel) frame.caseGroupList.getModel()).elements();

        // If either group holds an unreadable file, nothing starts.
        if (frame.isReadableFiles(controlFiles) && frame.isReadableFiles(caseFiles)) {




            // ArrayUtils.addAll gives one array with the control files first and the case files
            // after them. The worker treats that array as a single list. The ID text is read once
            // here, so editing the field later does not change a running scan.
            var exonVariantTypeWorker = new ExonVariantTypeWorker(frame, ArrayUtils.addAll(controlFiles, caseFiles), frame.targetIDField.getText());
            var progressDialog = new ProgressDialog(frame, exonVariantTypeWorker);
            progressDialog.setSize(300, 150);
            progressDialog.setLocationRelativeTo(null);
            progressDialog.setVisible(true);
        }
    }
}
