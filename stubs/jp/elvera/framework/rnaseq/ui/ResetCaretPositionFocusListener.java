// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * Moves the caret of a text field to the start when it loses the focus, so that the start of a
 * long path stays in view. One instance may serve many fields.
 */
public class ResetCaretPositionFocusListener extends FocusAdapter {
    @Override
    public void focusLost(FocusEvent event) {
        if (event.getComponent() instanceof JTextComponent field) {
            field.setCaretPosition(0);
        }
    }
}
