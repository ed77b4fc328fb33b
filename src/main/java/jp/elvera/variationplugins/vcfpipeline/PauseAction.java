package jp.elvera.variationplugins.vcfpipeline;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import jp.elvera.framework.rnaseq.ui.PauseIcon;

class PauseAction extends AbstractAction {
	final FastqToVcfRnaSeqPanel panel;
	public PauseAction(FastqToVcfRnaSeqPanel panel) {
        super("Pause", new PauseIcon(Color.DARK_GRAY));
        this.panel = panel;
    }

    /**
     * 「一時停止」アクションが発生した際に実ジョブをキャンセルする。
     *
     * @param e ボタンが押されたときのアクションを含むイベント
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
    	// The run is stopped safely; once the stop is confirmed, the button swaps to a Resume
    	// action and the progress bar is dimmed.
    	panel.requestStop(StopKind.PAUSE, null);
    }
}
