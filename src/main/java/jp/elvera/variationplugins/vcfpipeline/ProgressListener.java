/*
 * Copies progress property changes onto the owning panel's progress bar, dropping events from
 * pipeline workers whose run id is not the active generation.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

class ProgressListener implements PropertyChangeListener {

    final FastqToVcfRnaSeqPanel owner;

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        final Object source = event.getSource();
        // Ignore events from workers that are no longer the current run
        if (source instanceof FastqToVcfRnaSeqPanel.PipelineWorker worker && !this.owner.executionGate.isActiveGeneration(worker.runId)) {
            return;
        }

        if (Objects.equals("progress", event.getPropertyName())) {
            // The new value is cast to Integer; events from sources other than a PipelineWorker
            // skip the generation check.
            this.owner.progressBar.setValue((Integer) event.getNewValue());
        }
    }

    ProgressListener(FastqToVcfRnaSeqPanel owner) {
        this.owner = Objects.requireNonNull(owner);
    }

}
