// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import javax.swing.text.JTextComponent;

import jp.elvera.framework.rnaseq.PathUtils;

/**
 * Accepts a dropped readable file with one of the given suffixes into a path field.
 */
public class ReadableFileTransferHandler extends FileDropTransferHandler {
    /**
     * Constructs a handler.
     *
     * @param field    the field of the path.
     * @param suffixes the accepted endings of file names.
     */
    public ReadableFileTransferHandler(JTextComponent field, String... suffixes) {
        super(field, path -> PathUtils.isValidReadableFile(path, suffixes));
    }
}
