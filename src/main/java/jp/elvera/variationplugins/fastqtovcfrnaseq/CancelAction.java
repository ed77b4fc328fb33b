/*
 * Hides the preferences dialog without calling any save step, so whatever the fields hold is left
 * as it is.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/** プリファレンスウィンドウをキャンセル（変更を破棄して閉じる）するアクションクラス */
class CancelAction extends AbstractAction {
	
	/** プリファレンスウィンドウを表示するJDialog */
    @SuppressWarnings({"CanBeFinal"})
    private	final	JDialog	dialog;

    /**
     * コンストラクタ
     *
     * @param dialog プリファレンスウィンドウを表示するJDialog
     */
    public CancelAction(final JDialog dialog) {
        super("Cancel");
        this.dialog = dialog;
    }

    /**
     * アクションイベントのハンドラ
     *
     * @param e ボタンが変化したときのアクションを含むイベント
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Hiding rather than disposing keeps this same dialog instance and its components ready to
        // be shown again later.
        this.dialog.setVisible(false);
    }
}
