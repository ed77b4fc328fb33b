package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

/**
 * 進捗状況を更新するJProgressBarのプロパティ変更リスナー
 */
class ProgressListener implements PropertyChangeListener {

	final FastqToVcfRnaSeqPanel panel;

    /**
     * コンストラクタ
     */
    ProgressListener(FastqToVcfRnaSeqPanel panel) {
    	this.panel = panel;
    }

    /**
     * 進捗が変化したときに進捗バーを更新するメソッド
     *
     * @param e 分析の進捗が変化した時に実行されるPropertyChangeEvent
     */
    @Override
    public void propertyChange(final PropertyChangeEvent e) {
        // Only "progress" events are handled. Their new value is expected to be an Integer, as
        // SwingWorker publishes it.
        if (Objects.equals("progress", e.getPropertyName())) {
        	panel.progressBar.setValue((Integer) e.getNewValue());
        }
    }
}
