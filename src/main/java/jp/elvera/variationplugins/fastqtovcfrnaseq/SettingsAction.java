/*
 * Opens the preferences dialog over the window that holds the clicked component; the action label
 * is "Settings" followed by the framework's ellipsis marker.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import jp.elvera.framework.ui.FrameworkComponentUtilities;

class SettingsAction extends AbstractAction {

    /**
     * Preference object whose dialog is shown; one instance serves every click of this action.
     */
    @SuppressWarnings({"CanBeFinal"})
    private	final	FastqToVcfRnaSeqPreference	preference;

    /**
     * SettingsActionクラスのコンストラクタ。
     *
     * @param preference プリファレンスウィンドウを表示させるFastqToVcfRnaSeqPreferenceクラスのインスタンス
     */
    public SettingsAction(final FastqToVcfRnaSeqPreference preference) {
        super(String.format("Settings%s", FrameworkComponentUtilities.ELLIPSIS));
        this.preference = preference;
    }

    /**
     * プリファレンスウィンドウを開くアクションの処理
     *
     * @param e ボタンが押されたときのアクションを含むイベント
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // The owner window is found from the event source on each click, so one action can be
        // attached to components in different windows.
        this.preference.showDialog(SwingUtilities.windowForComponent((Component) e.getSource()));
    }
}
