/*
 * Starts the per-gene variant count when the action fires. It takes the files from the frame's
 * control and case list models and returns without doing anything if either group fails the
 * frame's readability check. Otherwise it builds a VariantCountWorker for both groups and shows it
 * in a 300 by 150 ProgressDialog centred on the screen.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;

import jp.elvera.framework.ui.ProgressDialog;

/**
 * Runs to aggregate the number of variants.
 */
class RunAggregateAction extends BaseAggregateAction {

    /**
     * The parent frame to get the configurations and report the results.
     */
    final AggregatePerGeneFrame setupFrame;

    /**
     * Constructor.
     * @param pSetupFrame parent frame.
     */
    RunAggregateAction(final AggregatePerGeneFrame pSetupFrame) {
        super();
        this.setupFrame = Objects.requireNonNull(pSetupFrame);
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        final File[] controlGroupFiles = ((FileListModel) this.setupFrame.controlGroupList
                .getModel()).elements();
        final File[] caseGroupFiles = ((FileListModel) this.setupFrame.caseGroupList
                .getModel()).elements();
        // Control files are checked first; if they fail, the case files are not checked at all.
        if (!this.setupFrame.isReadableFiles(controlGroupFiles)) {
            return;
        }
        if (!this.setupFrame.isReadableFiles(caseGroupFiles)) {
            return;
        }
        final VariantCountWorker countWorker = new VariantCountWorker(
                this.setupFrame, controlGroupFiles, caseGroupFiles);
        final ProgressDialog dialog = new ProgressDialog(this.setupFrame,
                countWorker);
        dialog.setSize(300, 150);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
}
