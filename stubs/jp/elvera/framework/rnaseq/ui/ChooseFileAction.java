// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/**
 * "Browse…": chooses a file and puts its absolute path into a text field.
 */
public class ChooseFileAction extends AbstractAction {
    private final JTextComponent field;
    private final FileFilter filter;

    /**
     * Constructs an action.
     *
     * @param field  the field of the path; its text is where the chooser starts.
     * @param filter the files the chooser shows.
     */
    public ChooseFileAction(JTextComponent field, FileFilter filter) {
        super("Browse\u2026");
        this.field = field;
        this.filter = filter;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        var chooser = new JFileChooser();
        chooser.setFileFilter(filter);
        var current = new File(field.getText().strip());
        if (current.isFile()) {
            chooser.setSelectedFile(current);
        }
        else if (current.isDirectory()) {
            chooser.setCurrentDirectory(current);
        }
        if (chooser.showOpenDialog(field) == JFileChooser.APPROVE_OPTION) {
            field.setText(chooser.getSelectedFile().getAbsolutePath());
            field.setCaretPosition(0);
        }
    }
}
