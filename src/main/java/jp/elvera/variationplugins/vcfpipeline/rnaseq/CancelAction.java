/*
 * Swing action labelled Cancel that hides the given dialog without saving; because the dialog is
 * hidden and not disposed, it can be shown again.
 */
package jp.elvera.variationplugins.vcfpipeline.rnaseq;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

class CancelAction extends AbstractAction {
    
    private final JDialog dialog;

    public CancelAction(JDialog dialog) {
        super("Cancel");
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
    }
    
}
