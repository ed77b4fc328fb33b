package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

import org.apache.commons.text.WordUtils;

class ExportTableAction extends AbstractAction {
    final AggregateExonPanel this$0;

    public ExportTableAction(AggregateExonPanel this$0) {
        super("Export Table");
        Objects.requireNonNull(this$0);
        this.this$0 = this$0;
    }

    /**
     * Begin running the worker to export a file
     *
     * @param event information
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // 操作ミス対策の早期リターン
        var selectedTable = SubioPlatform.getInstance().getBiologicalTableManager().getSelectedElement();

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

        if (this$0.isReadableFiles(controlFiles) && this$0.isReadableFiles(caseFiles)) {
            var variantTypes = this$0.aggregateVariantSelectionPanel.getSelectedVariantTypes();
            // Output goes to a subfolder named after the target ID, e.g. "aggregate_per_exon(X)".
            var directory = Path.of(this$0.directoryField.getText(), String.format("aggregate_per_exon(%s)", this$0.targetIDField.getText())).toFile();

            if (directory.exists()) {
                // not writable then deny
                if (! Files.isWritable(directory.toPath())) {
                    JOptionPane.showMessageDialog(this$0, WordUtils.wrap(directory.toString() + " is not writable.", 40, "\n", true), this$0.getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else {
                try {
                    // Only one level is created; a missing parent directory makes this fail and
                    // show the error.
                    Files.createDirectory(directory.toPath());
                } catch (Exception exception) {
                    JOptionPane.showMessageDialog(this$0, WordUtils.wrap("Cannot create directory: " + directory.toString(), 40, "\n", true), this$0.getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            var aggregateExporter = new AggregateExporter(this$0, controlFiles, caseFiles, this$0.targetIDField.getText(), variantTypes, directory);
            // Input is blocked until the exporter finishes and hides the interceptor.
            FrameworkComponentUtilities.showMouseInterceptor(this$0);
            aggregateExporter.execute();
        }
    }
}
