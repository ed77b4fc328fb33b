// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows directories and readable files whose names end with one of the given suffixes.
 */
public class ReadableFileFileFilter extends FileFilter {
    private final String description;
    private final String[] suffixes;

    /**
     * Constructs a filter.
     *
     * @param description the description shown in the chooser.
     * @param suffixes    the accepted endings of file names.
     */
    public ReadableFileFileFilter(String description, String... suffixes) {
        this.description = description;
        this.suffixes = suffixes.clone();
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || (file.isFile() && file.canRead() && StringUtils.endsWithAny(file.getName(), suffixes));
    }

    @Override
    public String getDescription() {
        return String.format("%s (%s)", description, String.join(", ", suffixes));
    }
}
