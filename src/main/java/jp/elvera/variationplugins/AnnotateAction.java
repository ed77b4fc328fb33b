/*
 * Handles the Annotate button by checking that the frame's input path is an existing directory,
 * listing its VCF files with VcfFileFilter and reading the genome name from column 0 of the
 * selected table row. It then hands these to a worker run inside a progress dialog.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import jp.elvera.framework.ui.ProgressDialog;

class AnnotateAction extends AbstractAction
{
    final AnnotateVcfFrame frame;

    /**
     * Constructor.
     *
     * @param frame the frame
     */
    public AnnotateAction(
        final AnnotateVcfFrame frame
    )
    {
        super("Annotate");

        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The path is checked again here because the field may have changed since its last
        // validation. An invalid path shows a warning and starts no worker.
        final File vcfDir = new File(frame.inputDirectoryField.getText());
        if (!vcfDir.isDirectory() || !vcfDir.exists())
        {
            JOptionPane.showMessageDialog(frame, frame.inputDirectoryField.getText() + " is an invalid directory", frame.getTitle(),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        final File[] vcfFiles = vcfDir.listFiles(new VcfFileFilter());
        // getSelectedRow returns a view index, and JTable.getValueAt also takes view coordinates,
        // so the right genome is read even when the table is filtered.
        final String genomename = (String) frame.genomeTable.getValueAt(frame.genomeTable.getSelectedRow(), 0);

        // ProgressDialog runs AnnotateVcfWorker. Its setVisible call is expected to block until the
        // worker finishes.
        final ProgressDialog progressDialog = new ProgressDialog(frame, new AnnotateVcfWorker(frame, vcfFiles, genomename));
        progressDialog.setSize(350, 150);
        progressDialog.setLocationRelativeTo(null);
        progressDialog.setVisible(true);
    }
}
