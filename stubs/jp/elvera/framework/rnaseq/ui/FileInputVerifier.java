// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * Marks a path field whose text is not an acceptable file: a red border and a tool tip. The
 * focus is not held, so the user can go on with other fields.
 */
abstract class FileInputVerifier extends InputVerifier {
    private final JTextComponent field;
    private final Predicate<String> acceptable;
    private final String message;
    private final Border border;

    FileInputVerifier(JTextComponent field, Predicate<String> acceptable, String message) {
        this.field = field;
        this.acceptable = acceptable;
        this.message = message;
        this.border = field.getBorder();
    }

    @Override
    public boolean verify(JComponent input) {
        var text = field.getText();
        return text.isBlank() || acceptable.test(text.strip());
    }

    @Override
    public boolean shouldYieldFocus(JComponent source, JComponent target) {
        var valid = verify(source);
        field.setBorder(valid ? border : BorderFactory.createLineBorder(Color.RED));
        field.setToolTipText(valid ? null : message);
        return true;
    }
}
