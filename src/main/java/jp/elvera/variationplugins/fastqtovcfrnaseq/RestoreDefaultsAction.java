/*
 * Resets one preferences text component to a fixed default string, then selects all of it and
 * focuses the component. Each instance binds exactly one component to one default value.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/** プリファレンスウィンドウのJTextComponent(TextField, PasswordField, TextArea, TextPane, EditorPaneなど)のテキストをデフォルト値に戻すアクションクラス */
class RestoreDefaultsAction extends AbstractAction {
	
	/** プリファレンスウィンドウの編集可能なテキストコンポーネント */
    @SuppressWarnings({"CanBeFinal"})
    private	final	JTextComponent	component;
    /** プリファレンスウィンドウのテキストコンポーネントに設定するデフォルト値 */
    @SuppressWarnings({"CanBeFinal"})
    private	final	String		defaultOptions;

    /**
     * コンストラクタ
     *
     * @param component プリファレンスウィンドウの編集可能なテキストコンポーネント
     * @param defaultOptions テキストコンポーネントに設定するデフォルト値
     */
    public RestoreDefaultsAction(final JTextComponent component, final String defaultOptions) {
        super("Restore Defaults");
        this.component = component;
        this.defaultOptions = defaultOptions;
    }

    /**
     * アクションイベントのハンドラ
     * @param e ボタンが変化したときのアクションを含むイベント
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Replaces the whole current text; nothing is saved here, the default only appears in the
        // component until a save step runs.
        this.component.setText(this.defaultOptions);
        // Selecting everything right after setText means the next keystroke replaces the restored
        // default instead of appending to it.
        this.component.selectAll();
        // Focus is requested last so the selection made just before is visible and ready for
        // typing.
        this.component.requestFocus();
    }
}
