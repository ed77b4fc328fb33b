/*
 * Resumes a halted pipeline run: it does nothing unless the gate is halted and a task deque
 * exists, and also does nothing when a session exists but is not resumable.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.AbstractAction;

import jp.elvera.framework.rnaseq.ui.ResumeIcon;

class ResumeAction extends AbstractAction {

    final FastqToVcfRnaSeqPanel panel;

    @Override
    public void actionPerformed(ActionEvent event) {
        if (!this.panel.executionGate.isHalted() || this.panel.taskDeque == null) {
            return;
        }

        if (this.panel.vcfSession == null || this.panel.vcfSession.isResumable()) {
            // Any pending automatic retry is cancelled and the gate resumed, and
            // resumedWorkerPending is set, before the controls switch to pause and a new worker
            // starts.
            this.panel.cancelAutomaticRetry();
            this.panel.executionGate.resumeRun();
            this.panel.resumedWorkerPending = true;
            this.panel.pauseOrResumeButton.setAction(new PauseAction(this.panel));
            this.panel.pauseOrResumeButton.setEnabled(true);
            this.panel.stopButton.setEnabled(true);
            this.panel.progressBar.setEnabled(true);
            this.panel.startWorker();
        }
    }

    public ResumeAction(FastqToVcfRnaSeqPanel panel) {
        super("Resume", new ResumeIcon(Color.DARK_GRAY));
        this.panel = Objects.requireNonNull(panel);
    }

}
