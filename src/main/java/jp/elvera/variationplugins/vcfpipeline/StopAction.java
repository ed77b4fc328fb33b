package jp.elvera.variationplugins.vcfpipeline;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import jp.elvera.framework.rnaseq.ui.StopIcon;

/** 分析を安全に中断し（作業ディレクトリは残す）、アプリを初期表示に戻すアクション */
class StopAction extends AbstractAction {
	final FastqToVcfRnaSeqPanel panel;
	public StopAction(FastqToVcfRnaSeqPanel panel) {
        super("Stop", new StopIcon(Color.DARK_GRAY));
        this.panel = panel;
    }

    /**
     * 分析を安全に中断し、アプリを初期表示に戻すアクションの処理
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
    	// A running or halted run is stopped safely; the stop worker returns the panel to its
    	// initial view once the stop is confirmed. A finished run returns to it at once.
    	if (panel.executionGate.isActive() || panel.executionGate.isHalted()) {
    		panel.requestStop(StopKind.STOP, null);
    	} else {
    		panel.resetToIdle();
    	}
    }
}
