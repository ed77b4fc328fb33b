/*
 * When the preferences window is first opened, moves focus to the first invalid field and then
 * scrolls the view back to the top-left of the content.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;

/**
 * スクロールビューの表示位置を初期化するウィンドウアダプター
 */
class ScrollResetWindowAdapter extends WindowAdapter {

	/** このアダプタを使うプリファレンス */
    @SuppressWarnings({"CanBeFinal"})
    final	FastqToVcfRnaSeqPreference	preference;
	/** 表示位置を初期化するスクロールペイン */
    @SuppressWarnings({"CanBeFinal"})
    final		JScrollPane			scrollPane;

    /**
     * コンストラクタ
     * @param preference このアダプタを使うプリファレンス
     * @param scrollPane 表示位置を初期化するスクロールペイン
     */
    ScrollResetWindowAdapter(final FastqToVcfRnaSeqPreference preference, final JScrollPane scrollPane) {
        super();
        this.preference = preference;
        this.scrollPane = scrollPane;
    }

    /**
     * プリファレンスウィンドウが開かれた場合の処理
     */
    @Override
    public void windowOpened(final WindowEvent e) {
        // The focus request comes before the scroll reset, so the last position explicitly set on
        // the viewport is the origin.
        this.preference.focusFirstInvalidField();
        // new Point() is (0, 0), the top-left corner of the scrolled content.
        this.scrollPane.getViewport().setViewPosition(new Point());
    }
}
