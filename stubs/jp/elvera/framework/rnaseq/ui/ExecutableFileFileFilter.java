// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and executable files in a file chooser.
 */
public class ExecutableFileFileFilter extends FileFilter {
    private final String description;

    /**
     * Constructs a filter.
     *
     * @param description the description shown in the chooser.
     */
    public ExecutableFileFileFilter(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || (file.isFile() && file.canExecute());
    }

    @Override
    public String getDescription() {
        return description;
    }
}
