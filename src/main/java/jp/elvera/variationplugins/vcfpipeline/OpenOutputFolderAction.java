/*
 * Action that opens the panel's working directory with the desktop's default handler for folders.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Objects;

import javax.swing.AbstractAction;

class OpenOutputFolderAction extends AbstractAction {

    final FastqToVcfRnaSeqPanel panel;

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // An IOException from opening the folder is swallowed, so a failed open gives the user
            // no message.
            Desktop.getDesktop().open(this.panel.workingDirectory.toFile());
        } catch (IOException ignored) {
            // ignored
        }
    }

    public OpenOutputFolderAction(FastqToVcfRnaSeqPanel panel) {
        super("Open the Output Folder");
        this.panel = Objects.requireNonNull(panel);
    }
}
