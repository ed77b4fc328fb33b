/*
 * Builds and persists the settings for a FASTQ-to-VCF RNA-Seq pipeline: paths to fastp, HISAT2 and
 * its index, a Java 8 executable, a GATK jar, a GTF/GFF3 file, a dbSNP VCF and two optional
 * known-sites VCFs, plus free-form fastp option text. Every value lives in a PluginConfigWrapper
 * under a fastqToVcfRnaSeq.* key, and each setter goes through updateProperty, which removes the
 * key for empty values and fires a property change. getComponent builds a fresh three-section
 * Swing form and fills it from the stored values, and save copies the field text back, blanking
 * any path that fails its PathUtils check. showDialog wraps the form in a modal dialog and nulls
 * the field references once it closes, so save and focusFirstInvalidField only work between a
 * getComponent call and the end of that dialog.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;

import jp.elvera.framework.PropertyChangeObservable;
import jp.elvera.framework.preference.IPreference;
import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.ui.ChooseFileAction;
import jp.elvera.framework.rnaseq.ui.ExecutableFileFileFilter;
import jp.elvera.framework.rnaseq.ui.ExecutableFileInputVerifier;
import jp.elvera.framework.rnaseq.ui.ExecutableFileTransferHandler;
import jp.elvera.framework.rnaseq.ui.ReadableFileFileFilter;
import jp.elvera.framework.rnaseq.ui.ReadableFileInputVerifier;
import jp.elvera.framework.rnaseq.ui.ReadableFileTransferHandler;
import jp.elvera.framework.rnaseq.ui.ResetCaretPositionFocusListener;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.PlaceholderTextArea;
import jp.elvera.framework.ui.PlaceholderTextField;
import jp.elvera.framework.ui.YappyTextField;
import jp.elvera.plugins.common.PluginConfigWrapper;
import jp.elvera.variationplugins.FastqToVcfPlugin;
import jp.elvera.variationplugins.VariationPluginsLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Implements IPreference so the host can list, show and save this page, and extends
 * PropertyChangeObservable so listeners hear of every stored change made through updateProperty.
 */
public class FastqToVcfRnaSeqPreference extends PropertyChangeObservable implements IPreference {
    /**
     * Configuration keys. The public ones can be read by other classes straight from the config;
     * the private ones are reachable only through this class's getters.
     */
    private static final String FASTP_EXECUTABLE_KEY = "fastqToVcfRnaSeq.fastpExecutable";
    private static final String FASTP_OPTIONS_KEY = "fastqToVcfRnaSeq.fastpOptions";
    private static final String HISAT2_EXECUTABLE_KEY = "fastqToVcfRnaSeq.hisat2Executable";
    public static final String HISAT2_INDEX_KEY = "fastqToVcfRnaSeq.hisat2Index";
    private static final String JAVA8_EXECUTABLE_KEY = "fastqToVcfRnaSeq.java8Executable";
    private static final String GATK_JAR_KEY = "fastqToVcfRnaSeq.gatkJar";
    public static final String GTF_KEY = "fastqToVcfRnaSeq.gtf";
    public static final String DBSNP_VCF_KEY = "fastqToVcfRnaSeq.dbSnpVcf";
    public static final String KNOWN_SITES_VCF1_KEY = "fastqToVcfRnaSeq.knownSitesVcf1";
    public static final String KNOWN_SITES_VCF2_KEY = "fastqToVcfRnaSeq.knownSitesVcf2";

    /**
     * Suffix rules shared by the input verifiers, transfer handlers, file filters and PathUtils
     * checks for each kind of file, so typing, dropping, choosing and saving all apply the same
     * rule. The GATK rule is a whole tail, "-local.jar", not just a dot extension.
     */
    public static final String HISAT2_INDEX_EXTENSION = ".ht2";
    private static final String GATK_JAR_EXTENSION = "-local.jar";
    public static final String[] GTF_EXTENSIONS = {".gtf", ".gtf.gz", ".gff", ".gff.gz"};
    public static final String[] VCF_EXTENSIONS = {".vcf", ".vcf.gz"};

    /**
     * References into the form most recently built by getComponent. Each call replaces them, and
     * showDialog sets them all to null after its dialog closes.
     */
    private YappyTextField fastpExecutableField;
    private JTextArea fastpOptionsArea;
    private YappyTextField hisat2ExecutableField;
    private YappyTextField hisat2IndexField;
    private YappyTextField java8ExecutableField;
    private YappyTextField gatkJarField;
    private YappyTextField gtfField;
    private YappyTextField dbSnpVcfField;
    private PlaceholderTextField knownIndelsVcf1Field;
    private PlaceholderTextField knownIndelsVcf2Field;

    /**
     * Backing store for every value: getters read it with a fallback, and updateProperty writes a
     * key or clears it.
     */
    private final PluginConfigWrapper config;
    /**
     * Shown as a link in the dialog's button row, and only when it is non-empty.
     */
    private final String tutorialLink;

    /**
     * Keeps references only; nothing is read from the config until a getter, getComponent or
     * isConfigured runs.
     */
    public FastqToVcfRnaSeqPreference(PluginConfigWrapper config, String tutorialLink) {
        this.config = config;
        this.tutorialLink = tutorialLink;
    }

    /**
     * Also used as the title of the dialog built in showDialog.
     */
    @Override
    public String getLabel() {
        return "FASTQ to VCF (RNA-Seq)";
    }

    @Override
    public Icon getLabelIcon() {
        return VariationPluginsLoader.ICON;
    }

    /**
     * Builds a new form on every call and rebinds the instance fields to its components, so save
     * and focusFirstInvalidField act on the latest form. Each field starts with the stored value;
     * the three executable fields fall back to a PATH lookup when nothing is stored.
     */
    @Override
    public Component getComponent() {
        // Vertical stack of three titled sections separated by 10 px struts, with a 5 px empty
        // border on the top and both sides and none at the bottom.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        // A single focus listener instance is shared by every path field and the options area.
        ResetCaretPositionFocusListener listener = new ResetCaretPositionFocusListener();
        // Collects every side button so that all of them can be given one common size once the
        // three sections exist.
        List<JButton> buttons = new ArrayList<>();
        {
            JPanel section = new JPanel();
            panel.add(section);
            section.setBorder(BorderFactory.createTitledBorder("Pre-alignment"));

            // Each section has its own SpringLayout. Every component is pinned edge by edge to the
            // section or to the component above it, so each row's vertical position depends on the
            // rows before it, and inserting a row means re-pointing the next row's NORTH
            // constraint.
            SpringLayout layout = new SpringLayout();
            section.setLayout(layout);

            {
                JEditorPane fastpMessage = FrameworkComponentUtilities.createHtmlMessage("The fastp Executable (<a href=\"https://github.com/OpenGene/fastp\">https://github.com/OpenGene/fastp</a>):");
                fastpMessage.setFocusable(false);

                fastpExecutableField = new YappyTextField();
                // Each path field has three input routes that share one rule: typed text is
                // checked by the input verifier, dropped files go through the transfer handler,
                // and the choose button uses a file filter with the same name or extensions.
                fastpExecutableField.setInputVerifier(new ExecutableFileInputVerifier(fastpExecutableField, "fastp"));
                fastpExecutableField.addFocusListener(listener);
                fastpExecutableField.setTransferHandler(new ExecutableFileTransferHandler(fastpExecutableField));

                JButton fastpButton = new JButton(new ChooseFileAction(fastpExecutableField, new ExecutableFileFileFilter("fastp Executable File")));
                buttons.add(fastpButton);

                JEditorPane fastpOptionsMessage = FrameworkComponentUtilities.createHtmlMessage("The Running Options (<a href=\"https://github.com/OpenGene/fastp#all-options\">https://github.com/OpenGene/fastp#all-options</a>):");
                fastpOptionsMessage.setFocusable(false);

                fastpOptionsArea = new PlaceholderTextArea("Set fast options.");
                // This restore text must match the default in getFastpOptions and setFastpOptions.
                // Then pressing restore and clearing the area end in the same effective options:
                // the first stores the default text, the second removes the key so the getter
                // returns the default.
                JButton restoreDefaultsButton = new JButton(new RestoreDefaultsAction(fastpOptionsArea,
                        "--compression=9 --verbose --detect_adapter_for_pe --trim_poly_g --cut_front --cut_tail --cut_mean_quality=20 " +
                                "--unqualified_percent_limit=20 --length_required=30"));
                buttons.add(restoreDefaultsButton);
                fastpOptionsArea.addFocusListener(listener);
                // Key handling in the options area is delegated to TabEnterKeyAdapter, which is
                // given this preference and the restore button.
                fastpOptionsArea.addKeyListener(new TabEnterKeyAdapter(this, restoreDefaultsButton));
                fastpOptionsArea.setLineWrap(true);
                // The area sits in a scroll pane that borrows the executable field's border, so
                // the multi-line box looks like the single-line fields.
                JScrollPane scrollPane = new JScrollPane(fastpOptionsArea);
                scrollPane.setBorder(fastpExecutableField.getBorder());

                // Row pattern used throughout: the message sits 15 px below the previous row, the
                // field directly below the message, and the button 1 px higher than the field at
                // the right edge. The field's east edge is tied to the button's west edge, so the
                // field stretches as the section widens.
                layout.putConstraint(SpringLayout.NORTH, fastpMessage, 15, SpringLayout.NORTH, section);
                layout.putConstraint(SpringLayout.WEST, fastpMessage, 5, SpringLayout.WEST, section);
                layout.putConstraint(SpringLayout.NORTH, fastpButton, -1, SpringLayout.SOUTH, fastpMessage);
                // Windows gets insets: the field starts 5 px from the left, leaves a 7 px gap
                // before the button, and the button sits 4 px from the right. Other platforms
                // place them flush with the section and with each other.
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.EAST, fastpButton, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, fastpExecutableField, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, fastpExecutableField, -7, SpringLayout.WEST, fastpButton);
                } else {
                    layout.putConstraint(SpringLayout.EAST, fastpButton, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, fastpExecutableField, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, fastpExecutableField, 0, SpringLayout.WEST, fastpButton);
                }
                layout.putConstraint(SpringLayout.NORTH, fastpExecutableField, 0, SpringLayout.SOUTH, fastpMessage);
                layout.putConstraint(SpringLayout.NORTH, fastpOptionsMessage, 15, SpringLayout.SOUTH, fastpExecutableField);
                layout.putConstraint(SpringLayout.WEST, fastpOptionsMessage, 5, SpringLayout.WEST, section);
                // The restore button sits under the options message, pinned to the right edge like
                // the choose buttons, with the Windows and non-Windows offsets following the same
                // inset pattern as the first row.
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.NORTH, restoreDefaultsButton, 1, SpringLayout.SOUTH, fastpOptionsMessage);
                    layout.putConstraint(SpringLayout.EAST, restoreDefaultsButton, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, scrollPane, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, scrollPane, 0, SpringLayout.EAST, fastpExecutableField);
                } else {
                    layout.putConstraint(SpringLayout.NORTH, restoreDefaultsButton, -1, SpringLayout.SOUTH, fastpOptionsMessage);
                    layout.putConstraint(SpringLayout.EAST, restoreDefaultsButton, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, scrollPane, 3, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, scrollPane, -3, SpringLayout.EAST, fastpExecutableField);
                }
                // The scroll pane is anchored both 2 px under its message and 5 px above the
                // section's bottom, so its height is whatever the fixed 175 px section height
                // leaves over.
                layout.putConstraint(SpringLayout.NORTH, scrollPane, 2, SpringLayout.SOUTH, fastpOptionsMessage);
                layout.putConstraint(SpringLayout.SOUTH, scrollPane, -5, SpringLayout.SOUTH, section);
                section.add(fastpMessage);
                section.add(fastpExecutableField);
                section.add(fastpButton);
                section.add(fastpOptionsMessage);
                section.add(scrollPane);
                section.add(restoreDefaultsButton);
            }
            // Fixed height with unbounded maximum width: the vertical BoxLayout stretches the
            // section sideways but never makes it taller or shorter than 175 px.
            Dimension size = new Dimension(675, 175);
            section.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
            section.setMinimumSize(size);
            section.setPreferredSize(size);
        }
        panel.add(Box.createVerticalStrut(10));
        {
            JPanel section = new JPanel();
            panel.add(section);
            section.setBorder(BorderFactory.createTitledBorder("Alignment"));

            SpringLayout layout = new SpringLayout();
            section.setLayout(layout);

            {
                JEditorPane hisat2ExecutableMessage = FrameworkComponentUtilities.createHtmlMessage("The HISAT2 Executable (<a href=\"https://daehwankimlab.github.io/hisat2/download/\">https://daehwankimlab.github.io/hisat2/download/</a>):");
                hisat2ExecutableMessage.setFocusable(false);

                hisat2ExecutableField = new YappyTextField();
                hisat2ExecutableField.setInputVerifier(new ExecutableFileInputVerifier(hisat2ExecutableField, "HISAT2"));
                hisat2ExecutableField.addFocusListener(listener);
                hisat2ExecutableField.setTransferHandler(new ExecutableFileTransferHandler(hisat2ExecutableField));

                JButton hisat2Button = new JButton(new ChooseFileAction(hisat2ExecutableField, new ExecutableFileFileFilter("HISAT2 Executable File")));
                buttons.add(hisat2Button);

                JEditorPane hisat2IndexMessage = FrameworkComponentUtilities.createHtmlMessage("The HISAT2 Indexes (<a href=\"https://daehwankimlab.github.io/hisat2/download/\">https://daehwankimlab.github.io/hisat2/download/</a>):");
                hisat2IndexMessage.setFocusable(false);

                JLabel hisat2IndexMessage2 = new JLabel("Select one of index (*.ht2) files to specify a reference genome.");

                hisat2IndexField = new YappyTextField();
                // The index field takes one file ending in .ht2; the stored value is the path of
                // that single file.
                hisat2IndexField.setInputVerifier(new ReadableFileInputVerifier(hisat2IndexField, "HISAT2 index", HISAT2_INDEX_EXTENSION));
                hisat2IndexField.addFocusListener(listener);
                hisat2IndexField.setTransferHandler(new ReadableFileTransferHandler(hisat2IndexField, HISAT2_INDEX_EXTENSION));

                JButton hisat2IndexButton = new JButton(new ChooseFileAction(hisat2IndexField, new ReadableFileFileFilter("HISAT2 Index File", HISAT2_INDEX_EXTENSION)));
                buttons.add(hisat2IndexButton);

                // Two versions of the same help text that differ only in where the line breaks
                // fall; the platform chooses which one is shown.
                JEditorPane hisat2IndexExplain;
                if (SystemUtils.IS_OS_WINDOWS) {
                    hisat2IndexExplain = FrameworkComponentUtilities.createHtmlMessage("<div style=\"font-size: 11px\">If the suitable index is not available on the website, you need to build it by yourself. " +
                            "Learn how to do it at \"The hisat2-build Indexer\"<br/>on <a href=\"https://daehwankimlab.github.io/hisat2/manual/\">" +
                            "https://daehwankimlab.github.io/hisat2/manual/</a>. If you think it difficult, you can order our " +
                            "<a href=\"https://www.vendor.example/services/rna-seq-data-analysis-support-service?ref=pk\">" +
                            "RNA-Seq Analysis Pipeline Setup Service</a><br/>to let us support your operation.</div>");
                } else {
                    hisat2IndexExplain = FrameworkComponentUtilities.createHtmlMessage("<div style=\"font-size: 11px\">If the suitable index is not available on the website, you need to build it by yourself. " +
                            "Learn how to do it at<br/>\"The hisat2-build Indexer\" on <a href=\"https://daehwankimlab.github.io/hisat2/manual/\">" +
                            "https://daehwankimlab.github.io/hisat2/manual/</a>. If you think it difficult, you can order<br/>" +
                            "our <a href=\"https://www.vendor.example/services/rna-seq-data-analysis-support-service?ref=pk\">" +
                            "RNA-Seq Analysis Pipeline Setup Service</a> to let us support your operation.</div>");
                }
                hisat2IndexExplain.setFocusable(false);

                layout.putConstraint(SpringLayout.NORTH, hisat2ExecutableMessage, 15, SpringLayout.NORTH, section);
                layout.putConstraint(SpringLayout.WEST, hisat2ExecutableMessage, 5, SpringLayout.WEST, section);
                layout.putConstraint(SpringLayout.NORTH, hisat2Button, -1, SpringLayout.SOUTH, hisat2ExecutableMessage);
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.EAST, hisat2Button, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, hisat2ExecutableField, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, hisat2ExecutableField, -7, SpringLayout.WEST, hisat2Button);
                } else {
                    layout.putConstraint(SpringLayout.EAST, hisat2Button, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, hisat2ExecutableField, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, hisat2ExecutableField, 0, SpringLayout.WEST, hisat2Button);
                }
                layout.putConstraint(SpringLayout.NORTH, hisat2ExecutableField, 0, SpringLayout.SOUTH, hisat2ExecutableMessage);
                layout.putConstraint(SpringLayout.NORTH, hisat2IndexMessage, 15, SpringLayout.SOUTH, hisat2ExecutableField);
                layout.putConstraint(SpringLayout.WEST, hisat2IndexMessage, 5, SpringLayout.WEST, section);
                // The plain-label hint sits directly under the index message. On Windows it moves
                // 3 px right, and the index field sits 2 px lower than on other platforms.
                layout.putConstraint(SpringLayout.NORTH, hisat2IndexMessage2, 0, SpringLayout.SOUTH, hisat2IndexMessage);
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.WEST, hisat2IndexMessage2, 3, SpringLayout.WEST, hisat2IndexMessage);
                    layout.putConstraint(SpringLayout.NORTH, hisat2IndexButton, 1, SpringLayout.SOUTH, hisat2IndexMessage2);
                    layout.putConstraint(SpringLayout.EAST, hisat2IndexButton, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, hisat2IndexField, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, hisat2IndexField, -7, SpringLayout.WEST, hisat2IndexButton);
                    layout.putConstraint(SpringLayout.NORTH, hisat2IndexField, 2, SpringLayout.SOUTH, hisat2IndexMessage2);
                } else {
                    layout.putConstraint(SpringLayout.WEST, hisat2IndexMessage2, 0, SpringLayout.WEST, hisat2IndexMessage);
                    layout.putConstraint(SpringLayout.NORTH, hisat2IndexButton, -1, SpringLayout.SOUTH, hisat2IndexMessage2);
                    layout.putConstraint(SpringLayout.EAST, hisat2IndexButton, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, hisat2IndexField, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, hisat2IndexField, 0, SpringLayout.WEST, hisat2IndexButton);
                    layout.putConstraint(SpringLayout.NORTH, hisat2IndexField, 0, SpringLayout.SOUTH, hisat2IndexMessage2);
                }
                // The help text is pinned only at its top and left, with nothing tying it to the
                // bottom, so the fixed 210 px section height has to leave room for it.
                layout.putConstraint(SpringLayout.NORTH, hisat2IndexExplain, 2, SpringLayout.SOUTH, hisat2IndexField);
                layout.putConstraint(SpringLayout.WEST, hisat2IndexExplain, 5, SpringLayout.WEST, section);
                section.add(hisat2ExecutableMessage);
                section.add(hisat2ExecutableField);
                section.add(hisat2Button);
                section.add(hisat2IndexMessage);
                section.add(hisat2IndexMessage2);
                section.add(hisat2IndexField);
                section.add(hisat2IndexButton);
                section.add(hisat2IndexExplain);
            }
            Dimension size = new Dimension(675, 210);
            section.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
            section.setMinimumSize(size);
            section.setPreferredSize(size);
        }
        panel.add(Box.createVerticalStrut(10));
        {
            JPanel section = new JPanel();
            panel.add(section);
            section.setBorder(BorderFactory.createTitledBorder("Variant Discovery"));

            SpringLayout layout = new SpringLayout();
            section.setLayout(layout);

            {
                JEditorPane java8ExecutableMessage = FrameworkComponentUtilities.createHtmlMessage("The Java 8 Executable (<a href=\"https://www.oracle.com/java/technologies/javase-jre8-downloads.html\">https://www.oracle.com/java/technologies/javase-jre8-downloads.html</a>):");
                java8ExecutableMessage.setFocusable(false);

                java8ExecutableField = new YappyTextField();
                java8ExecutableField.setInputVerifier(new ExecutableFileInputVerifier(java8ExecutableField, "Java 8"));
                java8ExecutableField.addFocusListener(listener);
                java8ExecutableField.setTransferHandler(new ExecutableFileTransferHandler(java8ExecutableField));

                JButton java8Button = new JButton(new ChooseFileAction(java8ExecutableField, new ExecutableFileFileFilter("Java 8 Executable File")));
                buttons.add(java8Button);

                JEditorPane gatkJarMessage = FrameworkComponentUtilities.createHtmlMessage("The GATK Jar Executable (<a href=\"https://gatk.broadinstitute.org/hc/en-us\">https://gatk.broadinstitute.org/hc/en-us</a>):");
                gatkJarMessage.setFocusable(false);

                gatkJarField = new YappyTextField();
                // The GATK field accepts only files whose names end in the "-local.jar" tail, for
                // typing, dropping and choosing alike.
                gatkJarField.setInputVerifier(new ReadableFileInputVerifier(gatkJarField, "GATK Jar", GATK_JAR_EXTENSION));
                gatkJarField.addFocusListener(listener);
                gatkJarField.setTransferHandler(new ReadableFileTransferHandler(gatkJarField, GATK_JAR_EXTENSION));

                JButton gatkJarButton = new JButton(new ChooseFileAction(gatkJarField, new ReadableFileFileFilter("GATK Jar File", GATK_JAR_EXTENSION)));
                buttons.add(gatkJarButton);

                JEditorPane gtfMessage = FrameworkComponentUtilities.createHtmlMessage("The GTF/GFF3 File (<a href=\"ftp://ftp.ensembl.org/pub/current_gtf\">ftp://ftp.ensembl.org/pub/current_gtf</a>):");
                gtfMessage.setFocusable(false);

                gtfField = new YappyTextField();
                // Four suffixes are accepted, covering GTF and GFF in both plain and
                // gzip-compressed form.
                gtfField.setInputVerifier(new ReadableFileInputVerifier(gtfField, "GTF/GFF3", GTF_EXTENSIONS));
                gtfField.addFocusListener(listener);
                gtfField.setTransferHandler(new ReadableFileTransferHandler(gtfField, GTF_EXTENSIONS));

                JButton gtfButton = new JButton(new ChooseFileAction(gtfField, new ReadableFileFileFilter("GTF File", GTF_EXTENSIONS)));
                buttons.add(gtfButton);

                JEditorPane dbSnpVcfMessage = FrameworkComponentUtilities.createHtmlMessage("The dbSNP VCF File (<a href=\"ftp://gsapubftp-anonymous@ftp.broadinstitute.org/bundle/\">ftp://gsapubftp-anonymous@ftp.broadinstitute.org/bundle/</a>):");
                dbSnpVcfMessage.setFocusable(false);

                dbSnpVcfField = new YappyTextField();
                dbSnpVcfField.setInputVerifier(new ReadableFileInputVerifier(dbSnpVcfField, "dbSNP VCF", VCF_EXTENSIONS));
                dbSnpVcfField.addFocusListener(listener);
                dbSnpVcfField.setTransferHandler(new ReadableFileTransferHandler(dbSnpVcfField, VCF_EXTENSIONS));

                JButton dbSnpVcfButton = new JButton(new ChooseFileAction(dbSnpVcfField, new ReadableFileFileFilter("dbSNP VCF File", VCF_EXTENSIONS)));
                buttons.add(dbSnpVcfButton);

                JEditorPane knownIndelsVcf1Message = FrameworkComponentUtilities.createHtmlMessage("The Known Indels VCF File (<a href=\"ftp://gsapubftp-anonymous@ftp.broadinstitute.org/bundle/\">ftp://gsapubftp-anonymous@ftp.broadinstitute.org/bundle/</a>):");
                knownIndelsVcf1Message.setFocusable(false);

                // A single filter instance is shared by both known-sites choose buttons.
                ReadableFileFileFilter knownIndelsVcfFileFilter = new ReadableFileFileFilter("Known Indels VCF File", VCF_EXTENSIONS);
                // The placeholder marks both known-sites files as optional, and isConfigured does
                // not check them, although save and focusFirstInvalidField still validate them.
                knownIndelsVcf1Field = new PlaceholderTextField("Optional.");
                knownIndelsVcf1Field.setInputVerifier(new ReadableFileInputVerifier(knownIndelsVcf1Field, "known indels VCF", VCF_EXTENSIONS));
                knownIndelsVcf1Field.addFocusListener(listener);
                knownIndelsVcf1Field.setTransferHandler(new ReadableFileTransferHandler(knownIndelsVcf1Field, VCF_EXTENSIONS));

                JButton knownIndels1Button = new JButton(new ChooseFileAction(knownIndelsVcf1Field, knownIndelsVcfFileFilter));
                buttons.add(knownIndels1Button);

                knownIndelsVcf2Field = new PlaceholderTextField("Optional.");
                knownIndelsVcf2Field.setInputVerifier(new ReadableFileInputVerifier(knownIndelsVcf2Field, "Known Indels VCF", VCF_EXTENSIONS));
                knownIndelsVcf2Field.addFocusListener(listener);
                knownIndelsVcf2Field.setTransferHandler(new ReadableFileTransferHandler(knownIndelsVcf2Field, VCF_EXTENSIONS));

                JButton knownIndels2Button = new JButton(new ChooseFileAction(knownIndelsVcf2Field, knownIndelsVcfFileFilter));
                buttons.add(knownIndels2Button);

                layout.putConstraint(SpringLayout.NORTH, java8ExecutableMessage, 15, SpringLayout.NORTH, section);
                layout.putConstraint(SpringLayout.WEST, java8ExecutableMessage, 5, SpringLayout.WEST, section);
                layout.putConstraint(SpringLayout.NORTH, java8Button, -1, SpringLayout.SOUTH, java8ExecutableMessage);
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.EAST, java8Button, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, java8ExecutableField, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, java8ExecutableField, -7, SpringLayout.WEST, java8Button);
                } else {
                    layout.putConstraint(SpringLayout.EAST, java8Button, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, java8ExecutableField, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, java8ExecutableField, 0, SpringLayout.WEST, java8Button);
                }
                layout.putConstraint(SpringLayout.NORTH, java8ExecutableField, 0, SpringLayout.SOUTH, java8ExecutableMessage);
                layout.putConstraint(SpringLayout.NORTH, gatkJarMessage, 15, SpringLayout.SOUTH, java8ExecutableField);
                layout.putConstraint(SpringLayout.WEST, gatkJarMessage, 5, SpringLayout.WEST, section);
                layout.putConstraint(SpringLayout.NORTH, gatkJarButton, -1, SpringLayout.SOUTH, gatkJarMessage);
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.EAST, gatkJarButton, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, gatkJarField, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, gatkJarField, -7, SpringLayout.WEST, gatkJarButton);
                } else {
                    layout.putConstraint(SpringLayout.EAST, gatkJarButton, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, gatkJarField, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, gatkJarField, 0, SpringLayout.WEST, gatkJarButton);
                }
                layout.putConstraint(SpringLayout.NORTH, gatkJarField, 0, SpringLayout.SOUTH, gatkJarMessage);
                layout.putConstraint(SpringLayout.NORTH, gtfMessage, 15, SpringLayout.SOUTH, gatkJarField);
                layout.putConstraint(SpringLayout.WEST, gtfMessage, 5, SpringLayout.WEST, section);
                layout.putConstraint(SpringLayout.NORTH, gtfButton, -1, SpringLayout.SOUTH, gtfMessage);
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.EAST, gtfButton, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, gtfField, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, gtfField, -7, SpringLayout.WEST, gtfButton);
                } else {
                    layout.putConstraint(SpringLayout.EAST, gtfButton, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, gtfField, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, gtfField, 0, SpringLayout.WEST, gtfButton);
                }
                layout.putConstraint(SpringLayout.NORTH, gtfField, 0, SpringLayout.SOUTH, gtfMessage);
                layout.putConstraint(SpringLayout.NORTH, dbSnpVcfMessage, 15, SpringLayout.SOUTH, gtfField);
                layout.putConstraint(SpringLayout.WEST, dbSnpVcfMessage, 5, SpringLayout.WEST, section);
                layout.putConstraint(SpringLayout.NORTH, dbSnpVcfButton, -1, SpringLayout.SOUTH, dbSnpVcfMessage);
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.EAST, dbSnpVcfButton, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, dbSnpVcfField, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, dbSnpVcfField, -7, SpringLayout.WEST, dbSnpVcfButton);
                } else {
                    layout.putConstraint(SpringLayout.EAST, dbSnpVcfButton, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, dbSnpVcfField, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, dbSnpVcfField, 0, SpringLayout.WEST, dbSnpVcfButton);
                }
                layout.putConstraint(SpringLayout.NORTH, dbSnpVcfField, 0, SpringLayout.SOUTH, dbSnpVcfMessage);
                layout.putConstraint(SpringLayout.NORTH, knownIndelsVcf1Message, 15, SpringLayout.SOUTH, dbSnpVcfField);
                layout.putConstraint(SpringLayout.WEST, knownIndelsVcf1Message, 5, SpringLayout.WEST, section);
                layout.putConstraint(SpringLayout.NORTH, knownIndels1Button, -1, SpringLayout.SOUTH, knownIndelsVcf1Message);
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.EAST, knownIndels1Button, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, knownIndelsVcf1Field, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, knownIndelsVcf1Field, -7, SpringLayout.WEST, knownIndels1Button);
                } else {
                    layout.putConstraint(SpringLayout.EAST, knownIndels1Button, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, knownIndelsVcf1Field, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, knownIndelsVcf1Field, 0, SpringLayout.WEST, knownIndels1Button);
                }
                layout.putConstraint(SpringLayout.NORTH, knownIndelsVcf1Field, 0, SpringLayout.SOUTH, knownIndelsVcf1Message);
                // The second known-sites row has no message of its own. Its field sits straight
                // under the first field, 4 px lower on Windows and flush elsewhere, and its button
                // follows the same offsets as the other buttons.
                if (SystemUtils.IS_OS_WINDOWS) {
                    layout.putConstraint(SpringLayout.NORTH, knownIndels2Button, 3, SpringLayout.SOUTH, knownIndelsVcf1Field);
                    layout.putConstraint(SpringLayout.EAST, knownIndels2Button, -4, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, knownIndelsVcf2Field, 5, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, knownIndelsVcf2Field, -7, SpringLayout.WEST, knownIndels2Button);
                    layout.putConstraint(SpringLayout.NORTH, knownIndelsVcf2Field, 4, SpringLayout.SOUTH, knownIndelsVcf1Field);
                } else {
                    layout.putConstraint(SpringLayout.NORTH, knownIndels2Button, -1, SpringLayout.SOUTH, knownIndelsVcf1Field);
                    layout.putConstraint(SpringLayout.EAST, knownIndels2Button, 0, SpringLayout.EAST, section);
                    layout.putConstraint(SpringLayout.WEST, knownIndelsVcf2Field, 0, SpringLayout.WEST, section);
                    layout.putConstraint(SpringLayout.EAST, knownIndelsVcf2Field, 0, SpringLayout.WEST, knownIndels2Button);
                    layout.putConstraint(SpringLayout.NORTH, knownIndelsVcf2Field, 0, SpringLayout.SOUTH, knownIndelsVcf1Field);
                }
                section.add(java8ExecutableMessage);
                section.add(java8ExecutableField);
                section.add(java8Button);
                section.add(gatkJarMessage);
                section.add(gatkJarField);
                section.add(gatkJarButton);
                section.add(gtfMessage);
                section.add(gtfField);
                section.add(gtfButton);
                section.add(dbSnpVcfMessage);
                section.add(dbSnpVcfField);
                section.add(dbSnpVcfButton);
                section.add(knownIndelsVcf1Message);
                section.add(knownIndelsVcf1Field);
                section.add(knownIndels1Button);
                section.add(knownIndelsVcf2Field);
                section.add(knownIndels2Button);
            }
            // This is the only section whose height depends on the platform. The total content
            // height is therefore 760 px on Windows (5 + 175 + 10 + 210 + 10 + 350) and 750 px
            // elsewhere; both exceed the 600 px dialog, so the form scrolls.
            Dimension size;
            if (SystemUtils.IS_OS_WINDOWS) {
                size = new Dimension(675, 350);
            } else {
                size = new Dimension(675, 340);
            }
            section.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
            section.setMinimumSize(size);
            section.setPreferredSize(size);
        }
        // Sizes every side button like the one with the longest label, measured in characters. If
        // that button prefers 140 x 26, every other button is set to 140 x 26. This must run after
        // all three sections are built, or buttons added later would keep their own size.
        buttons.stream()
                .max(Comparator.comparingInt(b -> b.getText().length()))
                .ifPresent(maxButton -> {
                    Dimension preferredSize = maxButton.getPreferredSize();
                    buttons.stream()
                            .filter(b -> b != maxButton)
                            .forEach(b -> b.setPreferredSize(preferredSize));
                });

        // MutableObject is needed because the lambda passed to ifPresent cannot assign a local
        // variable. A stored path always wins; the PathUtils.which lookup for the command name
        // runs only when nothing is stored, and if it finds nothing the field stays empty.
        MutableObject<String> fastpExecutablePath = new MutableObject<>(getFastpExecutable());
        if (StringUtils.isEmpty(fastpExecutablePath.getValue())) {
            PathUtils.which("fastp").ifPresent(p -> fastpExecutablePath.setValue(p.toString()));
        }
        fastpExecutableField.setText(fastpExecutablePath.getValue());
        // Moving the caret to 0 shows the start of a long path rather than its end.
        fastpExecutableField.setCaretPosition(0);
        fastpOptionsArea.setText(getFastpOptions());
        fastpOptionsArea.setCaretPosition(0);
        MutableObject<String> hisat2ExecutablePath = new MutableObject<>(getHisat2Executable());
        if (StringUtils.isEmpty(hisat2ExecutablePath.getValue())) {
            PathUtils.which("hisat2").ifPresent(p -> hisat2ExecutablePath.setValue(p.toString()));
        }
        hisat2ExecutableField.setText(hisat2ExecutablePath.getValue());
        hisat2ExecutableField.setCaretPosition(0);
        hisat2IndexField.setText(getHisat2Index());
        hisat2IndexField.setCaretPosition(0);
        MutableObject<String> java8ExecutablePath = new MutableObject<>(getJava8Executable());
        if (StringUtils.isEmpty(java8ExecutablePath.getValue())) {
            // The Java fallback looks up the plain "java" command, so it may find a Java of a
            // different version; the stored value is whatever the user saves.
            PathUtils.which("java").ifPresent(p -> java8ExecutablePath.setValue(p.toString()));
        }
        java8ExecutableField.setText(java8ExecutablePath.getValue());
        java8ExecutableField.setCaretPosition(0);
        gatkJarField.setText(getGatkJar());
        gtfField.setText(getGtf());
        dbSnpVcfField.setText(getDbSnpVcf());
        knownIndelsVcf1Field.setText(getKnownSitesVcf1());
        knownIndelsVcf2Field.setText(getKnownSitesVcf2());
        return panel;
    }

    /**
     * Reads every field of the current form, so getComponent must have run and showDialog's
     * cleanup must not have happened yet. Each path that fails its PathUtils check is saved as an
     * empty string, which updateProperty turns into a removed key. For example, a GTF path ending
     * in ".txt" is not kept. The options text is saved without any check.
     */
    @Override
    public void save() {
        String fastpExecutablePath = fastpExecutableField.getText();
        if (!PathUtils.isValidExecutableFile(fastpExecutablePath)) {
            fastpExecutablePath = "";
        }
        setFastpExecutable(fastpExecutablePath);
        // An empty options area removes the key, so the next getFastpOptions returns the built-in
        // default options.
        setFastpOptions(fastpOptionsArea.getText());
        String hisat2ExecutablePath = hisat2ExecutableField.getText();
        if (!PathUtils.isValidExecutableFile(hisat2ExecutablePath)) {
            hisat2ExecutablePath = "";
        }
        setHisat2Executable(hisat2ExecutablePath);
        String hisat2Index = hisat2IndexField.getText();
        if (!PathUtils.isValidReadableFile(hisat2Index, HISAT2_INDEX_EXTENSION)) {
            hisat2Index = "";
        }
        setHisat2Index(hisat2Index);
        String java8ExecutablePath = java8ExecutableField.getText();
        if (!PathUtils.isValidExecutableFile(java8ExecutablePath)) {
            java8ExecutablePath = "";
        }
        setJava8Executable(java8ExecutablePath);
        String gatkJar = gatkJarField.getText();
        if (!PathUtils.isValidReadableFile(gatkJar, GATK_JAR_EXTENSION)) {
            gatkJar = "";
        }
        setGatkJar(gatkJar);
        String gtf = gtfField.getText();
        if (!PathUtils.isValidReadableFile(gtf, GTF_EXTENSIONS)) {
            gtf = "";
        }
        setGtf(gtf);
        String dbSnp = dbSnpVcfField.getText();
        if (!PathUtils.isValidReadableFile(dbSnp, VCF_EXTENSIONS)) {
            dbSnp = "";
        }
        setDbSnpVcf(dbSnp);
        String knownSites1 = knownIndelsVcf1Field.getText();
        if (!PathUtils.isValidReadableFile(knownSites1, VCF_EXTENSIONS)) {
            knownSites1 = "";
        }
        setKnownSitesVcf1(knownSites1);
        String knownSites2 = knownIndelsVcf2Field.getText();
        if (!PathUtils.isValidReadableFile(knownSites2, VCF_EXTENSIONS)) {
            knownSites2 = "";
        }
        setKnownSitesVcf2(knownSites2);
    }

    /**
     * Identifies this preference by the fully qualified name of FastqToVcfPlugin, so the ID
     * follows that class if it is renamed or moved.
     */
    @Override
    public String getID() {
        return FastqToVcfPlugin.class.getName();
    }

    /**
     * The same link that showDialog places in its button row when it is non-empty.
     */
    public String getTutorialLink() {
        return tutorialLink;
    }

    /**
     * Checks the stored values, not the form, in layout order, and stops at the first failure.
     * Only the seven required entries are checked, so the two known-sites VCFs may be absent. It
     * does not touch the form fields, so it works whether or not a dialog is open.
     */
    public boolean isConfigured() {
        if (!PathUtils.isValidExecutableFile(getFastpExecutable())) {
            return false;
        }
        if (!PathUtils.isValidExecutableFile(getHisat2Executable())) {
            return false;
        }
        if (!PathUtils.isValidReadableFile(getHisat2Index(), HISAT2_INDEX_EXTENSION)) {
            return false;
        }
        if (!PathUtils.isValidExecutableFile(getJava8Executable())) {
            return false;
        }
        if (!PathUtils.isValidReadableFile(getGatkJar(), GATK_JAR_EXTENSION)) {
            return false;
        }
        if (!PathUtils.isValidReadableFile(getGtf(), GTF_EXTENSIONS)) {
            return false;
        }
        return PathUtils.isValidReadableFile(getDbSnpVcf(), VCF_EXTENSIONS);
    }

    /**
     * Returns an empty string when the key is unset; getComponent then falls back to a PATH lookup
     * for "fastp".
     */
    public String getFastpExecutable() {
        return config.getString(FASTP_EXECUTABLE_KEY, "");
    }

    public void setFastpExecutable(String fastpExecutable) {
        updateProperty(FASTP_EXECUTABLE_KEY, fastpExecutable);
    }

    /**
     * An unset or cleared key yields the built-in default options, the same text the restore
     * button writes.
     */
    public String getFastpOptions() {
        return config.getString(FASTP_OPTIONS_KEY, "--compression=9 --verbose --detect_adapter_for_pe --trim_poly_g --cut_front " +
                "--cut_tail --cut_mean_quality=20 --unqualified_percent_limit=20 --length_required=30");
    }

    /**
     * Passing the default as the fallback means that, when nothing was stored, the fired old value
     * is the default text, which matches what getFastpOptions reported before the change.
     */
    public void setFastpOptions(String fastpOptions) {
        updateProperty(FASTP_OPTIONS_KEY, fastpOptions, "--compression=9 --verbose --detect_adapter_for_pe --trim_poly_g --cut_front " +
                "--cut_tail --cut_mean_quality=20 --unqualified_percent_limit=20 --length_required=30");
    }

    public String getHisat2Executable() {
        return config.getString(HISAT2_EXECUTABLE_KEY, "");
    }

    public void setHisat2Executable(String hisat2Executable) {
        updateProperty(HISAT2_EXECUTABLE_KEY, hisat2Executable);
    }

    public String getHisat2Index() {
        return config.getString(HISAT2_INDEX_KEY, "");
    }

    public void setHisat2Index(String hisat2Index) {
        updateProperty(HISAT2_INDEX_KEY, hisat2Index);
    }

    public String getJava8Executable() {
        return config.getString(JAVA8_EXECUTABLE_KEY, "");
    }

    public void setJava8Executable(String java8Executable) {
        updateProperty(JAVA8_EXECUTABLE_KEY, java8Executable);
    }

    public String getGatkJar() {
        return config.getString(GATK_JAR_KEY, "");
    }

    public void setGatkJar(String gatkJar) {
        updateProperty(GATK_JAR_KEY, gatkJar);
    }

    public String getGtf() {
        return config.getString(GTF_KEY, "");
    }

    public void setGtf(String gtf) {
        updateProperty(GTF_KEY, gtf);
    }

    public String getDbSnpVcf() {
        return config.getString(DBSNP_VCF_KEY, "");
    }

    public void setDbSnpVcf(String dbSnpVcf) {
        updateProperty(DBSNP_VCF_KEY, dbSnpVcf);
    }

    public String getKnownSitesVcf1() {
        return config.getString(KNOWN_SITES_VCF1_KEY, "");
    }

    public void setKnownSitesVcf1(String knownSitesVcf1) {
        updateProperty(KNOWN_SITES_VCF1_KEY, knownSitesVcf1);
    }

    public String getKnownSitesVcf2() {
        return config.getString(KNOWN_SITES_VCF2_KEY, "");
    }

    public void setKnownSitesVcf2(String knownSitesVcf2) {
        updateProperty(KNOWN_SITES_VCF2_KEY, knownSitesVcf2);
    }

    /**
     * Reads the old value before writing, so listeners receive the previous effective value. A
     * null or empty value removes the key instead of storing an empty string, so the getter
     * returns its fallback again. Example: with "/data/a.gtf" stored, setGtf("") removes the GTF
     * key and fires (GTF key, "/data/a.gtf", "").
     */
    private void updateProperty(String key, String value, String defaultValue) {
        String oldValue = config.getString(key, defaultValue);
        if (StringUtils.isEmpty(value)) {
            config.getConfig().clearProperty(key);
        } else {
            config.setProperty(key, value);
        }
        firePropertyChange(key, oldValue, value);
    }

    /**
     * Form for keys whose getters fall back to the empty string; the fired old value is then ""
     * when nothing was stored.
     */
    private void updateProperty(String key, String value) {
        updateProperty(key, value, "");
    }

    /**
     * Builds a modal dialog around a fresh form and returns only after it closes. The parent must
     * be a Frame or a Dialog; null also takes the Dialog branch, while any other Window type fails
     * the cast.
     */
    public void showDialog(Window parent) {
        JDialog dialog;
        if (parent instanceof Frame) {
            dialog = new JDialog((Frame) parent, this.getLabel(), true);
        } else {
            dialog = new JDialog((Dialog) parent, this.getLabel(), true);
        }
        // Escape and the window's close control both end the dialog; DISPOSE_ON_CLOSE frees the
        // window, and either way control reaches the cleanup below.
        FrameworkComponentUtilities.makeClosableWithEscapeKey(dialog);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        Container dialogContentPane = dialog.getContentPane();
        Component component = getComponent();
        // The whole form is scrollable because its height exceeds the fixed 600 px dialog height.
        JScrollPane scrollPane = new JScrollPane(component);
        dialogContentPane.add(scrollPane, BorderLayout.CENTER);
        FrameworkComponentUtilities.updateScrollBarUnitIncrement(scrollPane);
        JPanel buttonPanel = new JPanel();
        dialogContentPane.add(buttonPanel, BorderLayout.SOUTH);
        if (SystemUtils.IS_OS_WINDOWS) {
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
        } else {
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        if (StringUtils.isNotEmpty(tutorialLink)) {
            buttonPanel.add(FrameworkComponentUtilities.createOpenTutorialLink(tutorialLink));
        }
        // The glue pushes Cancel and Save to the right edge while the optional tutorial link stays
        // on the left.
        buttonPanel.add(Box.createHorizontalGlue());
        JButton cancelButton = new JButton(new CancelAction(dialog));
        buttonPanel.add(cancelButton);
        if (SystemUtils.IS_OS_WINDOWS) {
            buttonPanel.add(Box.createHorizontalStrut(7));
        }
        JButton saveButton = new JButton(new SaveAction(dialog, this));
        buttonPanel.add(saveButton);
        // Cancel and Save both take the wider of their two preferred widths but keep their own
        // heights.
        int maxWidth = Math.max(cancelButton.getPreferredSize().width, saveButton.getPreferredSize().width);
        Stream.of(cancelButton, saveButton).forEach(b -> b.setPreferredSize(new Dimension(maxWidth, b.getPreferredSize().height)));
        // Pressing Enter activates Save through the root pane's default button.
        dialog.getRootPane().setDefaultButton(saveButton);
        // The width is the form's preferred width plus 40 or 20 px. The sections prefer 675 px and
        // the panel's 5 px side borders add 10, giving 685, so the dialog is 725 px wide on
        // Windows and 705 px elsewhere.
        if (SystemUtils.IS_OS_WINDOWS) {
            dialog.setSize(component.getPreferredSize().width + 40, 600);
        } else {
            dialog.setSize(component.getPreferredSize().width + 20, 600);
        }
        dialog.setLocationRelativeTo(parent);
        dialog.addWindowListener(new ScrollResetWindowAdapter(this, scrollPane));
        // Because the dialog is modal, setVisible blocks here until the dialog is closed, so the
        // cleanup below runs only afterwards.
        dialog.setVisible(true);
        //JDialogに張り付いているリソースを破棄してから破棄する
        dialog.getContentPane().removeAll();
        dialog.dispose();
        // Clearing the references ties the fields to a single dialog. Calling save or
        // focusFirstInvalidField after this point would meet null fields until getComponent runs
        // again.
        fastpExecutableField = null;
        fastpOptionsArea = null;
        hisat2ExecutableField = null;
        hisat2IndexField = null;
        java8ExecutableField = null;
        gatkJarField = null;
        gtfField = null;
        dbSnpVcfField = null;
        knownIndelsVcf1Field = null;
        knownIndelsVcf2Field = null;
    }

    /**
     * Moves focus to the first field, top to bottom, whose text fails its PathUtils check, and
     * leaves focus where it is if all of them pass. Unlike isConfigured, it reads the form rather
     * than the store and also checks both known-sites fields, so it needs a live form from
     * getComponent.
     */
    final void focusFirstInvalidField() {
        if (!PathUtils.isValidExecutableFile(fastpExecutableField.getText())) {
            fastpExecutableField.requestFocus();
        } else if (!PathUtils.isValidExecutableFile(hisat2ExecutableField.getText())) {
            hisat2ExecutableField.requestFocus();
        } else if (!PathUtils.isValidReadableFile(hisat2IndexField.getText(), HISAT2_INDEX_EXTENSION)) {
            hisat2IndexField.requestFocus();
        } else if (!PathUtils.isValidExecutableFile(java8ExecutableField.getText())) {
            java8ExecutableField.requestFocus();
        } else if (!PathUtils.isValidReadableFile(gatkJarField.getText(), GATK_JAR_EXTENSION)) {
            gatkJarField.requestFocus();
        } else if (!PathUtils.isValidReadableFile(gtfField.getText(), GTF_EXTENSIONS)) {
            gtfField.requestFocus();
        } else if (!PathUtils.isValidReadableFile(dbSnpVcfField.getText(), VCF_EXTENSIONS)) {
            dbSnpVcfField.requestFocus();
        } else if (!PathUtils.isValidReadableFile(knownIndelsVcf1Field.getText(), VCF_EXTENSIONS)) {
            knownIndelsVcf1Field.requestFocus();
        } else if (!PathUtils.isValidReadableFile(knownIndelsVcf2Field.getText(), VCF_EXTENSIONS)) {
            knownIndelsVcf2Field.requestFocus();
        }
    }
}
