/*
 * Handles the analyze action. It reads the control and case file lists from the frame and stops if
 * either list fails the frame's readability check. It then builds a per-variant or per-location
 * aggregator, depending on the radio button, stores it on the frame and starts it.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;

class AnalyzeActionListener extends BaseAggregateAction {
    final AggregateVariantsFrame2 panel;

    AnalyzeActionListener(AggregateVariantsFrame2 panel) {
        super();
        this.panel = Objects.requireNonNull(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // control group
        File[] controlFiles = ((FileListModel) panel.controlGroupList.getModel()).elements();
        // case group
        File[] caseFiles = ((FileListModel) panel.caseGroupList.getModel()).elements();

        if (!panel.isReadableFiles(controlFiles))
            return;

        if (!panel.isReadableFiles(caseFiles))
            return;

        // Only this radio button selects the per-variant path; any other selection counts per
        // location.
        if (panel.countByVariantRadio.isSelected()) {
            panel.aggregator = new VariantAggregationController(panel, controlFiles, caseFiles);
        } else {
            panel.aggregator = new LocationAggregator(panel, controlFiles, caseFiles);
        }
        panel.aggregator.start();
    }
}
