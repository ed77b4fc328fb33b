package jp.elvera.variationplugins.fastqtovcfrnaseq;

import htsjdk.samtools.util.Log;

import javax.swing.event.AncestorEvent;

import jp.elvera.framework.event.AncestorAdapter;

/**
 * パネルに先祖コンポーネントが追加されたときや、パネルの祖先コンポーネントが削除されたときにイベントを発行する AncestorListener リスナー。コンポーネントの表示または非表示にしたタイミングを検出。パネルに画面上に表示されたときおよびパネルが非表示になったときに反応するイベントを追加し、初期化処理を行う。
 */
class PanelAncestorListener extends AncestorAdapter {
	final FastqToVcfRnaSeqPanel owner;
	PanelAncestorListener(FastqToVcfRnaSeqPanel owner) {
		this.owner = owner;
	}

    /**
     * マウント時にディレクトリ選択欄にフォーカスを当て、元のログ出力先を保持する
     */
    @Override
    public void ancestorAdded(final AncestorEvent event) {
        // Focus goes to the directory field each time the panel is attached to a visible
        // hierarchy.
        owner.directoryTextField.requestFocus();
        // The current global htsjdk log stream is captured so that dispose can restore it later.
        owner.originalStream = Log.getGlobalPrintStream();
    }

    /**
     * アンマウント時に終了処理を行う
     */
    @Override
    public void ancestorRemoved(final AncestorEvent event) {
        // Removing the panel from its ancestors triggers full cleanup through dispose.
        owner.dispose();
    }
}
