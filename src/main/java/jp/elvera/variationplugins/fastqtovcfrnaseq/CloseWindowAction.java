/*
 * Closes whichever window contains the component that fired the action; that window is looked up
 * from the event source on each click.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/** ボタンを含むウィンドウを閉じるアクションクラス */
class CloseWindowAction extends AbstractAction {
    public CloseWindowAction() {
        super("Close");
    }

    /**
     * アクションイベントのハンドラー
     *
     * @param e ボタンが押されたときのアクションを含むイベント
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // The cast requires the event source to be a Component; dispose releases the window rather
        // than only hiding it.
        SwingUtilities.windowForComponent((Component) e.getSource()).dispose();
    }
}
