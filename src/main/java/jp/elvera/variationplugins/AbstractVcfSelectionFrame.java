/*
 * Base window for picking annotated VCF files. Subclasses set up the directory field, the control
 * and case file lists and the aggregate button. This class fills the case list from the chosen
 * directory and checks that a chosen set of files can still be read. Both list models are cast to
 * FileListModel, so both lists must hold that model type before the fill method runs, or the cast
 * throws ClassCastException.
 */
package jp.elvera.variationplugins;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.io.FilenameUtils;

public abstract class AbstractVcfSelectionFrame extends JFrame {
    
    private static final String VCF_EXTENSION = "vcf";
    
    /**
     * Zero-based VCF column positions; the ID column (2) and the FILTER column (6) have no
     * constant.
     */
    protected static final int VCF_COLUMN_CHROM_INDEX = 0;
    protected static final int VCF_COLUMN_POS_INDEX = 1;
    protected static final int VCF_COLUMN_REF_INDEX = 3;
    protected static final int VCF_COLUMN_ALT_INDEX = 4;
    protected static final int VCF_COLUMN_QUAL_INDEX = 5;
    protected static final int VCF_COLUMN_INFO_INDEX = 7;
    protected static final int ANNOTATION_EFFECT_INDEX = 0;
    protected static final int ANNOTATION_GENE_NAME_INDEX = 6;
    
    protected JTextField directoryField;
    protected JList<File> controlGroupList;
    protected JList<File> caseGroupList;
    protected JButton aggregateButton;
    
    public AbstractVcfSelectionFrame(String title) {
        super(title);
        setIconImage(VariationPluginsLoader.ICON.getImage());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
    }
    
    protected abstract void setAggregateButtonEnabled();
    
    /**
     * Both lists are emptied first, so a missing, non-directory or unreadable path leaves them
     * empty rather than stale. The filter keeps visible, readable regular files whose extension is
     * exactly vcf, so .VCF is skipped. listFiles returns null on an I/O error, which leaves the
     * case list empty.
     */
    protected void setDirectoryFilesToCaseGroup() {
        ((FileListModel) this.controlGroupList.getModel()).removeAllElements();
        ((FileListModel) this.caseGroupList.getModel()).removeAllElements();
        File directory = new File(this.directoryField.getText());
        if (!directory.exists() || !directory.isDirectory() || !directory.canRead()) {
            return;
        }
        File[] files =
                directory.listFiles(pathname -> pathname.isFile() && !pathname.isHidden() && pathname.canRead() &&
                                                       FilenameUtils.isExtension(pathname.getName(), VCF_EXTENSION));
        if (files != null) {
            ((FileListModel) this.caseGroupList.getModel()).addAll(files);
        }
    }
    
    /**
     * Stops at the first bad entry: a null element returns false with no message, and an
     * unreadable file shows one error dialog and returns false. An empty array returns true.
     */
    protected boolean isReadableFiles(File[] files) {
        for (File file : files) {
            if (file == null) {
                return false;
            }
            Path path = file.toPath();
            if (!Files.isReadable(path)) {
                JOptionPane.showMessageDialog(this, String.format("%s is not readable.", file.getAbsolutePath()),
                                              "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }
    
}
