// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import javax.swing.text.JTextComponent;

import jp.elvera.framework.rnaseq.PathUtils;

/**
 * Accepts a dropped executable file into a path field.
 */
public class ExecutableFileTransferHandler extends FileDropTransferHandler {
    /**
     * Constructs a handler.
     *
     * @param field the field of the path.
     */
    public ExecutableFileTransferHandler(JTextComponent field) {
        super(field, PathUtils::isValidExecutableFile);
    }
}
