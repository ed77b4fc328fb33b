/*
 * Changes key handling in a preferences text component: Tab moves focus straight to the given
 * button and Enter is swallowed, while every other key passes through untouched.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * キー入力が変化したときに発生させるキーアダプタ
 */
class TabEnterKeyAdapter extends KeyAdapter {

	/** このアダプタを使うプリファレンス */
    @SuppressWarnings({"CanBeFinal"})
    final	FastqToVcfRnaSeqPreference	preference;
	/** Tab キーでフォーカスを移すボタン */
    @SuppressWarnings({"CanBeFinal"})
    final	JButton	button;

    /**
     * コンストラクタ
     * @param preference このアダプタを使うプリファレンス
     * @param button Tab キーでフォーカスを移すボタン
     */
    TabEnterKeyAdapter(final FastqToVcfRnaSeqPreference preference, final JButton button) {
        super();
        this.preference = preference;
        this.button = button;
    }

    /**
     * 特定のキー（Tab or Enter）が押された際の処理
     */
    @Override
    public void keyPressed(final KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_TAB -> {
                // Consuming the event stops the component from handling Tab itself, such as
                // inserting a tab character, before focus moves to the button.
                e.consume();
                this.button.requestFocus();
            }
            // Enter is consumed so it has no effect in the component, such as inserting a newline.
            case KeyEvent.VK_ENTER -> e.consume();
            default -> {}
        }
    }
}
