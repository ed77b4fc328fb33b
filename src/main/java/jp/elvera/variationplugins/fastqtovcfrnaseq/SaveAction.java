/*
 * Saves the preference object first and then hides the preferences dialog, keeping the dialog
 * instance so it can be shown again.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/** プリファレンスウィンドウを保存して閉じるアクションクラス */
class SaveAction extends AbstractAction {
	
	/** プリファレンスウィンドウ */
    @SuppressWarnings({"CanBeFinal"})
    private	final	JDialog	dialog;
    /** 保存対象のプリファレンス */
    @SuppressWarnings({"CanBeFinal"})
    private	final	FastqToVcfRnaSeqPreference preference;

    /**
     * コンストラクタ
     *
     * @param dialog プリファレンスウィンドウのJDialog
     * @param preference 保存対象のプリファレンス
     */
    public SaveAction(final JDialog dialog, final FastqToVcfRnaSeqPreference preference) {
        super("Save");
        this.dialog = dialog;
        this.preference = preference;
    }

    /**
     * アクションイベントのハンドラ
     *
     * @param e ボタンが変化したときのアクションを含むイベント
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Save runs before hiding; if save throws, the next line is skipped and the dialog stays
        // visible.
        this.preference.save();
        // Hidden rather than disposed, the same as the cancel path.
        this.dialog.setVisible(false);
    }
}
