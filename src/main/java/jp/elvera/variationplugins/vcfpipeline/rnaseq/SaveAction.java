/*
 * Swing action labelled Save that writes the preference through its save method and hides the
 * dialog only when the save succeeds.
 */
package jp.elvera.variationplugins.vcfpipeline.rnaseq;

import java.awt.event.ActionEvent;
import java.io.UncheckedIOException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

class SaveAction extends AbstractAction {
    
    private final JDialog dialog;
    private final FastqToVcfRnaSeqPreference preference;

    public SaveAction(JDialog dialog, FastqToVcfRnaSeqPreference preference) {
        super("Save");
        this.dialog = dialog;
        this.preference = preference;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            this.preference.save();
        } catch (UncheckedIOException ioex) {
            // A failed save shows the message of the underlying I/O cause and returns early,
            // leaving the dialog open so the user can retry or cancel.
            JOptionPane.showMessageDialog(dialog, ioex.getCause().getMessage(), "Cannot Save fastp Presets", JOptionPane.ERROR_MESSAGE);
            return;
        }
        dialog.setVisible(false);
    }
    
}
