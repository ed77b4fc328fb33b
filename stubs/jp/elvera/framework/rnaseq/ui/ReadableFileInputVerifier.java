// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import javax.swing.text.JTextComponent;

import jp.elvera.framework.rnaseq.PathUtils;

/**
 * Marks a field whose text is not a readable file with one of the given suffixes.
 */
public class ReadableFileInputVerifier extends FileInputVerifier {
    /**
     * Constructs a verifier.
     *
     * @param field    the field of the path.
     * @param label    the kind of file, for the message.
     * @param suffixes the accepted endings of file names.
     */
    public ReadableFileInputVerifier(JTextComponent field, String label, String... suffixes) {
        super(field, text -> PathUtils.isValidReadableFile(text, suffixes),
            String.format("This is not a readable %s file (%s).", label, String.join(", ", suffixes)));
    }
}
