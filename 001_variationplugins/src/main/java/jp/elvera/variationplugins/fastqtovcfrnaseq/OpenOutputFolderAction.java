package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/** 出力ディレクトリをオペレーティングシステムのファイラで開くアクション */
class OpenOutputFolderAction extends AbstractAction {

    final FastqToVcfRnaSeqPanel owner;

    /**
     * コンストラクタ
     */
    public OpenOutputFolderAction(FastqToVcfRnaSeqPanel owner) {
        super("Open the Output Folder");
        this.owner = owner;
    }

    /**
     * アクションが発生した際に成果物の格納先ディレクトリをファイラで開く
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            // Opens the working directory held by the panel when the action fires. An IOException
            // leaves the UI unchanged.
            Desktop.getDesktop().open(owner.workingDirectory.toFile());
        } catch (final IOException ignored) {
        }
    }
}
