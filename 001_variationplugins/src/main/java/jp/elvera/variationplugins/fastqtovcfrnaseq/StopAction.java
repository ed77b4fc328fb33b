package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import jp.elvera.framework.rnaseq.ui.StopIcon;

/** 分析を中断し中間成果物を削除して、アプリを初期表示に戻すアクション */
class StopAction extends AbstractAction {
	final FastqToVcfRnaSeqPanel panel;
	public StopAction(FastqToVcfRnaSeqPanel panel) {
        super("Stop", new StopIcon(Color.DARK_GRAY));
        this.panel = panel;
    }

    /**
     * 分析を中断し中間成果物を削除して、アプリを初期表示に戻すアクションの処理
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
    	// The worker must stop before the working directory is deleted, or it could still be
    	// writing into it.
    	panel.stopWorker();
    	panel.deleteWorkingDirectory();
        // Clearing the task deque makes the next run start from a fresh task list.
        panel.taskDeque = null;
        // The button is reset to Pause so a later run starts in the running state.
        panel.pauseOrResumeButton.setAction(new PauseAction(panel));
        // Every input and chooser locked during the run is unlocked here.
        panel.hisat2IndexPathTextField.setEditable(true);
        panel.chooseHisat2IndexAction.setEnabled(true);
        panel.gtfPathTextField.setEditable(true);
        panel.chooseGtfAction.setEnabled(true);
        panel.dbSnpVcfPathTextField.setEditable(true);
        panel.chooseDbSnpVcfAction.setEnabled(true);
        panel.knownSitesVcfPath1TextField.setEditable(true);
        panel.chooseKnownSitesVcf1Action.setEnabled(true);
        panel.knownSitesVcfPath2TextField.setEditable(true);
        panel.chooseKnownSitesVcf2Action.setEnabled(true);
        panel.singleEndButton.setEnabled(true);
        panel.pairedEndButton.setEnabled(true);
        panel.directoryTextField.setEditable(true);
        panel.chooseDirectoryAction.setEnabled(true);
        panel.openPreferencesAction.setEnabled(true);
        panel.logTextArea.setText("");
        // Empties the process table while keeping its column headers.
        panel.processTableModel.setDataVector(new Object[0][], FastqToVcfRnaSeqPanel.processColumnNames);
        ((CardLayout) panel.samplesPanel.getLayout()).previous(panel.samplesPanel);
        panel.directoryTextField.requestFocus();
    }
}
