// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import javax.swing.text.JTextComponent;

import jp.elvera.framework.rnaseq.PathUtils;

/**
 * Marks a field whose text is not an executable file.
 */
public class ExecutableFileInputVerifier extends FileInputVerifier {
    /**
     * Constructs a verifier.
     *
     * @param field    the field of the path.
     * @param toolName the name of the program, for the message.
     */
    public ExecutableFileInputVerifier(JTextComponent field, String toolName) {
        super(field, PathUtils::isValidExecutableFile, String.format("This is not an executable file of %s.", toolName));
    }
}
