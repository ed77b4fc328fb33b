package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import jp.elvera.framework.rnaseq.ui.ResumeIcon;

class ResumeAction extends AbstractAction {
	final FastqToVcfRnaSeqPanel panel;
	public ResumeAction(FastqToVcfRnaSeqPanel panel) {
        super("Resume", new ResumeIcon(Color.DARK_GRAY));
        this.panel = panel;
    }

    /**
     * 「再開」アクションが発生した際に実ジョブを再開する。
     *
     * @param e ボタンが押されたときのアクションを含むイベント
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
    	// Any running worker is stopped before a new one starts, so two workers never run at once
    	// from this action.
    	panel.stopWorker();
        ((JButton) e.getSource()).setAction(new PauseAction(panel));
        panel.progressBar.setEnabled(true);
        // The worker starts only after the button and progress bar show the running state.
        panel.startWorker();
    }
}
