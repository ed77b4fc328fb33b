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
    final AggregateVariantsFrame this$0;

    AggregateExonAction(AggregateVariantsFrame this$0) {
        Objects.requireNonNull(this$0);
        this.this$0 = this$0;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // 操作ミス対策の早期リターン
        var selectedTable = SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement();

        // Without a selected genome table there is nothing to search for the target, so stop here.
        if (selectedTable == null) {
            JOptionPane.showMessageDialog(
                    SubioPlatform.getInstance().getMainFrame(),
                    "No Genome is loaded.",
                    "Aggregate Variants per Exon",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Modelが更新されているのでModelから改めて取得
        var controlFiles = ((FileListModel) this$0.controlGroupList.getModel()).elements();
        var caseFiles = ((FileListModel) this$0.caseGroupList.getModel()).elements();

        // Both groups must be readable before the worker starts; otherwise nothing runs.
        if (this$0.isReadableFiles(controlFiles) && this$0.isReadableFiles(caseFiles)) {




            // Control and case files are read as one list; the grouping is kept in the panel
            // models.
            var axonVariantTypeWorker = new ExonVariantTypeWorker(this$0, ArrayUtils.addAll(controlFiles, caseFiles), this$0.targetIDField.getText());
            // The progress dialog is given the worker to track.
            var progressDialog = new ProgressDialog(this$0, axonVariantTypeWorker);
            progressDialog.setSize(300, 150);
            progressDialog.setLocationRelativeTo(null);
            progressDialog.setVisible(true);
        }
    }
}
