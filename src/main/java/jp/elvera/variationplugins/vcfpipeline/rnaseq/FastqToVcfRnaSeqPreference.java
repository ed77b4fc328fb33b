/*
 * Builds and stores the preference page for the RNA-Seq FASTQ-to-VCF pipeline: the fastp
 * executable and its options, the HISAT2 executable and index, a Java 17 executable, a GATK jar, a
 * GTF/GFF3 file, a dbSNP VCF, two optional known-indels VCFs and a Python 3 executable.
 * getComponent creates the Swing fields, keeps them in instance fields and fills them from the
 * plugin config; save reads them back, blanks any path that fails its check and writes each value
 * through updateProperty, which removes the key when the value is empty and fires a change event
 * named by the key. isComplete checks the stored values rather than the fields. showDialog wraps a
 * fresh getComponent tree in a modal dialog and, once the dialog closes, disposes it and nulls the
 * text component references, so save and focusFirstInvalidField only work while a tree from
 * getComponent is live.
 */
package jp.elvera.variationplugins.vcfpipeline.rnaseq;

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

import jp.elvera.framework.PropertyChangeObservable;
import jp.elvera.framework.preference.IPreference;
import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.ui.ChooseFileAction;
import jp.elvera.framework.rnaseq.ui.ExecutableFileFileFilter;
import jp.elvera.framework.rnaseq.ui.ExecutableFileInputVerifier;
import jp.elvera.framework.rnaseq.ui.ExecutableFileTransferHandler;
import jp.elvera.framework.rnaseq.ui.ExecutableSearchActions;
import jp.elvera.framework.rnaseq.ui.FastpOptionsPanel;
import jp.elvera.framework.rnaseq.ui.FastpPresetStore;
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

public class FastqToVcfRnaSeqPreference extends PropertyChangeObservable implements IPreference {

  /**
   * Required suffix for the HISAT2 index path; the field's verifier, drop handler, chooser filter,
   * save and isComplete all check against this single suffix.
   */
  public static final String HT2_SUFFIX = ".ht2";

  /**
   * Config keys for the reference files are public, unlike the executable keys below; each getter
   * reads its key with an empty-string default, so an unset key and a cleared key look the same to
   * callers.
   */
  public static final String GTF_KEY = "fastqToVcfRnaSeq.gtf";

  public static final String DBSNP_VCF_KEY = "fastqToVcfRnaSeq.dbSnpVcf";

  public static final String KNOWN_SITES_VCF1_KEY = "fastqToVcfRnaSeq.knownSitesVcf1";

  public static final String KNOWN_SITES_VCF2_KEY = "fastqToVcfRnaSeq.knownSitesVcf2";

  public static final String HISAT2_INDEX_KEY = "fastqToVcfRnaSeq.hisat2Index";

  /**
   * Keys for tool locations and fastp options, used only inside this class.
   */
  private static final String HISAT2_EXECUTABLE_KEY = "fastqToVcfRnaSeq.hisat2Executable";

  private static final String FASTP_EXECUTABLE_KEY = "fastqToVcfRnaSeq.fastpExecutable";

  private static final String FASTP_OPTIONS_KEY = "fastqToVcfRnaSeq.fastpOptions";

  /**
   * Read and written by getJava17Executable and setJava17Executable; the value stored under it is
   * the Java 17 executable path.
   */
  private static final String JAVA8_EXECUTABLE_KEY = "fastqToVcfRnaSeq.java8Executable";

  private static final String GATK_JAR_KEY = "fastqToVcfRnaSeq.gatkJar";

  /**
   * Required ending for the GATK jar path; a path that does not end this way fails validation and
   * is saved as an empty string, which removes the key.
   */
  private static final String LOCAL_JAR_SUFFIX = "-local.jar";

  /**
   * Accepted endings for the annotation path, plain and gzip-compressed; shared by the GTF field's
   * verifier, drop handler, chooser filter, save and isComplete.
   */
  public static final String[] GTF_EXTENSIONS = new String[]{".gtf", ".gtf.gz", ".gff", ".gff.gz"};

  /**
   * Accepted endings for the dbSNP path and both known-indels paths.
   */
  public static final String[] VCF_EXTENSIONS = new String[]{".vcf", ".vcf.gz"};

  /**
   * Swing components created by getComponent and read by save and focusFirstInvalidField; the text
   * components are null before the first getComponent call and again after showDialog returns.
   */
  private YappyTextField fastpField;

  private JTextArea fastpOptionsArea;

  /**
   * Holds the options area together with a preset store; save calls savePresets on it before
   * writing any property.
   */
  private FastpOptionsPanel fastpOptionsPanel;

  private YappyTextField hisat2Field;

  /**
   * Built outside the three titled sections, in its own panel at the bottom of the page, and saved
   * without any path check.
   */
  private YappyTextField python3Field;

  private YappyTextField hisat2IndexField;

  private YappyTextField java17Field;

  private YappyTextField gatkJarField;

  private YappyTextField gtfField;

  private YappyTextField dbSnpField;

  /**
   * Optional fields; save writes an empty value when their text is not a readable VCF, and
   * isComplete does not look at them.
   */
  private PlaceholderTextField knownIndelsField1;

  private PlaceholderTextField knownIndelsField2;

  /**
   * Backing store for every getter and setter in this class.
   */
  private final PluginConfigWrapper pluginConfig;

  /**
   * Tutorial shown as a link in the dialog footer only when non-empty; may be null.
   */
  private final String tutorialId;

  public FastqToVcfRnaSeqPreference(PluginConfigWrapper pluginConfigWrapper, String tutorialId) {
    this.pluginConfig = pluginConfigWrapper;
    this.tutorialId = tutorialId;
  }

  @Override
  public String getLabel() {
    // Also used as the dialog title by showDialog.
    return "FASTQ to VCF (RNA-Seq)";
  }

  @Override
  public Icon getLabelIcon() {
    return VariationPluginsLoader.ICON;
  }

  /**
   * Builds a new component tree on each call and replaces the instance field references, so save
   * acts on the most recently built tree. The three sections are stacked vertically in a
   * BoxLayout; each has a fixed preferred and minimum height and an unbounded maximum width, so
   * extra width stretches them while extra height does not. Stored path values are loaded into the
   * fields only after all sections are built.
   */
  @Override
  public Component getComponent() {
    JPanel rootPanel = new JPanel();
    rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));
    // Empty border of 5 pixels at the top, left and right, and none at the bottom.
    rootPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

    // One listener instance is shared by every path field and the options area.
    ResetCaretPositionFocusListener caretPositionFocusListener =
        new ResetCaretPositionFocusListener();
    // Collects the browse buttons of the three sections so their sizes can be made equal once all
    // are built; the Python browse button is created later and is not in this list.
    List<JButton> browseButtonList = new ArrayList<>();

    // Pre-alignment
    {
      // Each section sits in its own block so its locals stay separate; the section panel is added
      // to the root first and filled afterwards.
      JPanel preAlignPanel = new JPanel();
      rootPanel.add(preAlignPanel);

      preAlignPanel.setBorder(BorderFactory.createTitledBorder("Pre-alignment"));
      SpringLayout preAlignLayout = new SpringLayout();
      preAlignPanel.setLayout(preAlignLayout);

      // The HTML labels are made non-focusable so keyboard focus moves only between fields and
      // buttons.
      JEditorPane fastpExecutableLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The fastp Executable (<a href=\"https://github.com/OpenGene/fastp\">"
              + "https://github.com/OpenGene/fastp</a>):");
      fastpExecutableLabel.setFocusable(false);
      // Kept in an instance field because save and focusFirstInvalidField read it after this
      // method returns.
      fastpField = new YappyTextField();
      fastpField.setInputVerifier(new ExecutableFileInputVerifier(fastpField, "fastp"));
      fastpField.addFocusListener(caretPositionFocusListener);
      fastpField.setTransferHandler(new ExecutableFileTransferHandler(fastpField));
      JButton browseFastpButton = new JButton(new ChooseFileAction(fastpField,
          new ExecutableFileFileFilter("fastp Executable File")));
      browseButtonList.add(browseFastpButton);
      // The browse button is passed into the search panel and is not added to the section
      // directly, so the returned panel is what sits to the right of the field.
      JPanel searchFastpPanel =
          ExecutableSearchActions.create(fastpField, "fastp", browseFastpButton,
              () -> hisat2Field.getText());
      JEditorPane fastpOptionsLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The Running Options (<a href=\"https://github.com/OpenGene/fastp#all-options\">"
              + "https://github.com/OpenGene/fastp#all-options</a>):");
      fastpOptionsLabel.setFocusable(false);
      // Options text is loaded here at construction time, while the path fields are filled only
      // after all sections are built; getFastpOptions supplies the default options string when the
      // key is unset.
      fastpOptionsArea = new PlaceholderTextArea("Set fast options.");
      fastpOptionsArea.setText(getFastpOptions());
      fastpOptionsArea.addFocusListener(caretPositionFocusListener);
      // The preset store works at the store's default path; this panel, not the bare area, is what
      // the layout places and sizes.
      fastpOptionsPanel = new FastpOptionsPanel(fastpOptionsArea,
          new FastpPresetStore(FastpPresetStore.defaultPath()));

      // SpringLayout pattern for each row: the label sits 15 pixels below the previous row, the
      // field directly under the label with no gap, and the button panel starts one pixel higher
      // than the field's top.
      preAlignLayout.putConstraint(SpringLayout.NORTH, fastpExecutableLabel,
          15, SpringLayout.NORTH, preAlignPanel);
      preAlignLayout.putConstraint(SpringLayout.WEST, fastpExecutableLabel,
          5, SpringLayout.WEST, preAlignPanel);

      preAlignLayout.putConstraint(SpringLayout.NORTH, searchFastpPanel,
          -1, SpringLayout.SOUTH, fastpExecutableLabel);
      // On Windows the row is inset 5 pixels on the left and 4 on the right with a 7 pixel gap
      // between field and buttons; elsewhere field and buttons touch the panel edges and each
      // other. The same split repeats for every path row below.
      if (SystemUtils.IS_OS_WINDOWS) {
        preAlignLayout.putConstraint(SpringLayout.EAST, searchFastpPanel,
            -4, SpringLayout.EAST, preAlignPanel);
        preAlignLayout.putConstraint(SpringLayout.WEST, fastpField,
            5, SpringLayout.WEST, preAlignPanel);
        preAlignLayout.putConstraint(SpringLayout.EAST, fastpField,
            -7, SpringLayout.WEST, searchFastpPanel);
      } else {
        preAlignLayout.putConstraint(SpringLayout.EAST, searchFastpPanel,
            0, SpringLayout.EAST, preAlignPanel);
        preAlignLayout.putConstraint(SpringLayout.WEST, fastpField,
            0, SpringLayout.WEST, preAlignPanel);
        preAlignLayout.putConstraint(SpringLayout.EAST, fastpField,
            0, SpringLayout.WEST, searchFastpPanel);
      }
      preAlignLayout.putConstraint(SpringLayout.NORTH, fastpField,
          0, SpringLayout.SOUTH, fastpExecutableLabel);

      preAlignLayout.putConstraint(SpringLayout.NORTH, fastpOptionsLabel,
          15, SpringLayout.SOUTH, fastpField);
      preAlignLayout.putConstraint(SpringLayout.WEST, fastpOptionsLabel,
          5, SpringLayout.WEST, preAlignPanel);
      preAlignLayout.putConstraint(SpringLayout.NORTH, fastpOptionsPanel,
          2, SpringLayout.SOUTH, fastpOptionsLabel);
      preAlignLayout.putConstraint(SpringLayout.WEST, fastpOptionsPanel,
          5, SpringLayout.WEST, preAlignPanel);
      preAlignLayout.putConstraint(SpringLayout.EAST, fastpOptionsPanel,
          -5, SpringLayout.EAST, preAlignPanel);
      // Anchoring the options panel's bottom 10 pixels above the section's bottom makes it take
      // whatever height is left below the rows above it.
      preAlignLayout.putConstraint(SpringLayout.SOUTH, fastpOptionsPanel,
          -10, SpringLayout.SOUTH, preAlignPanel);

      preAlignPanel.add(fastpExecutableLabel);
      preAlignPanel.add(fastpField);
      preAlignPanel.add(searchFastpPanel);
      preAlignPanel.add(fastpOptionsLabel);
      preAlignPanel.add(fastpOptionsPanel);

      // Fixed height is the preferred heights of the four stacked rows plus the border insets plus
      // the four spring gaps 15, 2, 15 and 10. For example, rows of 20, 26, 20 and 120 pixels with
      // insets of 20 and 5 give 186 + 25 + 42 = 253 pixels. The search panel is not counted
      // because it sits beside the field, not below it.
      int preAlignPanelHeight = fastpExecutableLabel.getPreferredSize().height
          + fastpField.getPreferredSize().height
          + fastpOptionsLabel.getPreferredSize().height
          + fastpOptionsPanel.getPreferredSize().height
          + preAlignPanel.getInsets().top
          + preAlignPanel.getInsets().bottom
          + 15 + 2 + 15 + 10;
      // 675 is the minimum and preferred width; the maximum width is unbounded so BoxLayout can
      // widen the section, while a maximum height equal to the preferred height stops it growing
      // vertically.
      Dimension preAlignPanelSize = new Dimension(675, preAlignPanelHeight);
      preAlignPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, preAlignPanelSize.height));
      preAlignPanel.setMinimumSize(preAlignPanelSize);
      preAlignPanel.setPreferredSize(preAlignPanelSize);
    }

    // 10 pixel gap between sections.
    rootPanel.add(Box.createVerticalStrut(10));

    // Alignment
    {
      JPanel alignPanel = new JPanel();
      rootPanel.add(alignPanel);

      alignPanel.setBorder(BorderFactory.createTitledBorder("Alignment"));
      SpringLayout alignLayout = new SpringLayout();
      alignPanel.setLayout(alignLayout);

      JEditorPane hisat2ExecutableLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The HISAT2 Executable (<a href=\"https://daehwankimlab.github.io/hisat2/download/\">"
              + "https://daehwankimlab.github.io/hisat2/download/</a>):");
      hisat2ExecutableLabel.setFocusable(false);
      hisat2Field = new YappyTextField();
      hisat2Field.setInputVerifier(new ExecutableFileInputVerifier(hisat2Field, "HISAT2"));
      hisat2Field.addFocusListener(caretPositionFocusListener);
      hisat2Field.setTransferHandler(new ExecutableFileTransferHandler(hisat2Field));
      JButton browseHisat2Button = new JButton(new ChooseFileAction(hisat2Field,
          new ExecutableFileFileFilter("HISAT2 Executable File")));
      browseButtonList.add(browseHisat2Button);
      JPanel searchHisat2Panel =
          ExecutableSearchActions.create(hisat2Field, "hisat2", browseHisat2Button,
              () -> hisat2Field.getText());
      JEditorPane hisat2IndexLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The HISAT2 Indexes (<a href=\"https://daehwankimlab.github.io/hisat2/download/\">"
              + "https://daehwankimlab.github.io/hisat2/download/</a>):");
      hisat2IndexLabel.setFocusable(false);
      // A plain JLabel rather than an HTML label; its text names the .ht2 suffix that the index
      // verifier requires.
      JLabel hisat2IndexHintLabel = new JLabel(
          "Select one of index (*.ht2) files to specify a reference genome.");
      // Like the other data-file rows, the index row gets a plain browse button;
      // ExecutableSearchActions is used in this class only for the four executable fields.
      hisat2IndexField = new YappyTextField();
      hisat2IndexField.setInputVerifier(
          new ReadableFileInputVerifier(hisat2IndexField, "HISAT2 index", new String[]{HT2_SUFFIX}));
      hisat2IndexField.addFocusListener(caretPositionFocusListener);
      hisat2IndexField
          .setTransferHandler(new ReadableFileTransferHandler(hisat2IndexField, new String[]{HT2_SUFFIX}));
      JButton browseHisat2IndexButton = new JButton(new ChooseFileAction(hisat2IndexField,
          new ReadableFileFileFilter("HISAT2 Index File", new String[]{HT2_SUFFIX})));
      browseButtonList.add(browseHisat2IndexButton);
      // The two notes differ only in where the line break falls; the wording and the 11 pixel font
      // size are the same.
      JEditorPane hisat2IndexNote;
      if (SystemUtils.IS_OS_WINDOWS) {
        hisat2IndexNote = FrameworkComponentUtilities.createHtmlMessage(
            "<div style=\"font-size: 11px\">"
                + "If the suitable index is not available on the website, you need to build it by"
                + " yourself. Learn how to do it at \"The hisat2-build Indexer\"<br/>on <a href=\""
                + "https://daehwankimlab.github.io/hisat2/manual/\">"
                + "https://daehwankimlab.github.io/hisat2/manual/</a>.</div>");
      } else {
        hisat2IndexNote = FrameworkComponentUtilities.createHtmlMessage(
            "<div style=\"font-size: 11px\">"
                + "If the suitable index is not available on the website, you need to build it by "
                + "yourself. Learn how to do it at<br/>\"The hisat2-build Indexer\" on <a href=\""
                + "https://daehwankimlab.github.io/hisat2/manual/\">"
                + "https://daehwankimlab.github.io/hisat2/manual/</a>.</div>");
      }
      hisat2IndexNote.setFocusable(false);

      alignLayout.putConstraint(SpringLayout.NORTH, hisat2ExecutableLabel,
          15, SpringLayout.NORTH, alignPanel);
      alignLayout.putConstraint(SpringLayout.WEST, hisat2ExecutableLabel,
          5, SpringLayout.WEST, alignPanel);

      alignLayout.putConstraint(SpringLayout.NORTH, searchHisat2Panel,
          -1, SpringLayout.SOUTH, hisat2ExecutableLabel);
      if (SystemUtils.IS_OS_WINDOWS) {
        alignLayout.putConstraint(SpringLayout.EAST, searchHisat2Panel,
            -4, SpringLayout.EAST, alignPanel);
        alignLayout.putConstraint(SpringLayout.WEST, hisat2Field,
            5, SpringLayout.WEST, alignPanel);
        alignLayout.putConstraint(SpringLayout.EAST, hisat2Field,
            -7, SpringLayout.WEST, searchHisat2Panel);
      } else {
        alignLayout.putConstraint(SpringLayout.EAST, searchHisat2Panel,
            0, SpringLayout.EAST, alignPanel);
        alignLayout.putConstraint(SpringLayout.WEST, hisat2Field,
            0, SpringLayout.WEST, alignPanel);
        alignLayout.putConstraint(SpringLayout.EAST, hisat2Field,
            0, SpringLayout.WEST, searchHisat2Panel);
      }
      alignLayout.putConstraint(SpringLayout.NORTH, hisat2Field,
          0, SpringLayout.SOUTH, hisat2ExecutableLabel);

      alignLayout.putConstraint(SpringLayout.NORTH, hisat2IndexLabel,
          15, SpringLayout.SOUTH, hisat2Field);
      alignLayout.putConstraint(SpringLayout.WEST, hisat2IndexLabel,
          5, SpringLayout.WEST, alignPanel);

      alignLayout.putConstraint(SpringLayout.NORTH, hisat2IndexHintLabel,
          0, SpringLayout.SOUTH, hisat2IndexLabel);
      // On Windows the hint is shifted 3 pixels right of the label, the browse button starts 1
      // pixel and the field 2 pixels below the hint; elsewhere the hint aligns with the label, the
      // button starts 1 pixel above the hint's bottom and the field sits directly under the hint.
      if (SystemUtils.IS_OS_WINDOWS) {
        alignLayout.putConstraint(SpringLayout.WEST, hisat2IndexHintLabel,
            3, SpringLayout.WEST, hisat2IndexLabel);

        alignLayout.putConstraint(SpringLayout.NORTH, browseHisat2IndexButton,
            1, SpringLayout.SOUTH, hisat2IndexHintLabel);
        alignLayout.putConstraint(SpringLayout.EAST, browseHisat2IndexButton,
            -4, SpringLayout.EAST, alignPanel);

        alignLayout.putConstraint(SpringLayout.WEST, hisat2IndexField,
            5, SpringLayout.WEST, alignPanel);
        alignLayout.putConstraint(SpringLayout.EAST, hisat2IndexField,
            -7, SpringLayout.WEST, browseHisat2IndexButton);
        alignLayout.putConstraint(SpringLayout.NORTH, hisat2IndexField,
            2, SpringLayout.SOUTH, hisat2IndexHintLabel);
      } else {
        alignLayout.putConstraint(SpringLayout.WEST, hisat2IndexHintLabel,
            0, SpringLayout.WEST, hisat2IndexLabel);

        alignLayout.putConstraint(SpringLayout.NORTH, browseHisat2IndexButton,
            -1, SpringLayout.SOUTH, hisat2IndexHintLabel);
        alignLayout.putConstraint(SpringLayout.EAST, browseHisat2IndexButton,
            0, SpringLayout.EAST, alignPanel);

        alignLayout.putConstraint(SpringLayout.WEST, hisat2IndexField,
            0, SpringLayout.WEST, alignPanel);
        alignLayout.putConstraint(SpringLayout.EAST, hisat2IndexField,
            0, SpringLayout.WEST, browseHisat2IndexButton);
        alignLayout.putConstraint(SpringLayout.NORTH, hisat2IndexField,
            0, SpringLayout.SOUTH, hisat2IndexHintLabel);
      }

      // The note sits 2 pixels under the index field and has no bottom constraint, so the fixed
      // section height decides how much space remains below it.
      alignLayout.putConstraint(SpringLayout.NORTH, hisat2IndexNote,
          2, SpringLayout.SOUTH, hisat2IndexField);
      alignLayout.putConstraint(SpringLayout.WEST, hisat2IndexNote,
          5, SpringLayout.WEST, alignPanel);

      alignPanel.add(hisat2ExecutableLabel);
      alignPanel.add(hisat2Field);
      alignPanel.add(searchHisat2Panel);
      alignPanel.add(hisat2IndexLabel);
      alignPanel.add(hisat2IndexHintLabel);
      alignPanel.add(hisat2IndexField);
      alignPanel.add(browseHisat2IndexButton);
      alignPanel.add(hisat2IndexNote);

      // Fixed 210 pixel height, not computed from the children as in the pre-alignment section.
      Dimension alignPanelSize = new Dimension(675, 210);
      alignPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, alignPanelSize.height));
      alignPanel.setMinimumSize(alignPanelSize);
      alignPanel.setPreferredSize(alignPanelSize);
    }

    rootPanel.add(Box.createVerticalStrut(10));

    // Variant Discovery
    {
      JPanel ngsPanel = new JPanel();
      rootPanel.add(ngsPanel);

      ngsPanel.setBorder(BorderFactory.createTitledBorder("Variant Discovery"));
      SpringLayout ngsLayout = new SpringLayout();
      ngsPanel.setLayout(ngsLayout);

      JEditorPane java17ExecutableLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The Java 17 Executable (<a href=\"https://adoptium.net/temurin/releases/?version=17\">"
              + "https://adoptium.net/temurin/releases/?version=17</a>):");
      java17ExecutableLabel.setFocusable(false);
      java17Field = new YappyTextField();
      java17Field.setInputVerifier(new ExecutableFileInputVerifier(java17Field, "Java 17"));
      java17Field.addFocusListener(caretPositionFocusListener);
      java17Field.setTransferHandler(new ExecutableFileTransferHandler(java17Field));
      JButton browseJava17Button = new JButton(new ChooseFileAction(java17Field,
          new ExecutableFileFileFilter("Java 17 Executable File")));
      browseButtonList.add(browseJava17Button);
      // The search looks for an executable named java; the field's checks only require an
      // executable file.
      JPanel searchJava17Panel = ExecutableSearchActions.create(java17Field, "java",
          browseJava17Button, () -> hisat2Field.getText());
      JEditorPane gatkJarLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The GATK4 Jar Executable (<a href=\"https://gatk.broadinstitute.org/hc/en-us\">"
              + "https://gatk.broadinstitute.org/hc/en-us</a>):");
      gatkJarLabel.setFocusable(false);
      gatkJarField = new YappyTextField();
      // The GATK row has a plain browse button and accepts only paths ending in the local jar
      // suffix.
      gatkJarField
          .setInputVerifier(new ReadableFileInputVerifier(gatkJarField, "GATK4 Jar", new String[]{LOCAL_JAR_SUFFIX}));
      gatkJarField.addFocusListener(caretPositionFocusListener);
      gatkJarField.setTransferHandler(new ReadableFileTransferHandler(gatkJarField, new String[]{LOCAL_JAR_SUFFIX}));
      JButton browseGatkJarButton = new JButton(new ChooseFileAction(gatkJarField,
          new ReadableFileFileFilter("GATK4 Jar File", new String[]{LOCAL_JAR_SUFFIX})));
      browseButtonList.add(browseGatkJarButton);
      JEditorPane gtfLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The GTF/GFF3 File (<a href=\"https://ftp.ensembl.org/pub/current/gtf/\">"
              + "https://ftp.ensembl.org/pub/current/gtf/</a>):");
      gtfLabel.setFocusable(false);
      gtfField = new YappyTextField();
      gtfField.setInputVerifier(new ReadableFileInputVerifier(gtfField, "GTF/GFF3", GTF_EXTENSIONS));
      gtfField.addFocusListener(caretPositionFocusListener);
      gtfField.setTransferHandler(new ReadableFileTransferHandler(gtfField, GTF_EXTENSIONS));
      JButton browseGtfButton =
          new JButton(new ChooseFileAction(gtfField, new ReadableFileFileFilter("GTF File", GTF_EXTENSIONS)));
      browseButtonList.add(browseGtfButton);
      JEditorPane dbSnpLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The dbSNP VCF File (<a href=\"https://gatk.broadinstitute.org/hc/en-us/articles/"
              + "360035890811-Resource-bundle\">Resource bundle</a>):");
      dbSnpLabel.setFocusable(false);
      dbSnpField = new YappyTextField();
      dbSnpField.setInputVerifier(new ReadableFileInputVerifier(dbSnpField, "dbSNP VCF", VCF_EXTENSIONS));
      dbSnpField.addFocusListener(caretPositionFocusListener);
      dbSnpField.setTransferHandler(new ReadableFileTransferHandler(dbSnpField, VCF_EXTENSIONS));
      JButton browseDbSnpButton = new JButton(
          new ChooseFileAction(dbSnpField, new ReadableFileFileFilter("dbSNP VCF File", VCF_EXTENSIONS)));
      browseButtonList.add(browseDbSnpButton);
      JEditorPane knownIndelsLabel = FrameworkComponentUtilities.createHtmlMessage(
          "The Known Indels VCF File (<a href=\"https://gatk.broadinstitute.org/hc/en-us/articles/"
              + "360035890811-Resource-bundle\">Resource bundle</a>):");
      knownIndelsLabel.setFocusable(false);
      // One filter instance is shared by both known-indels browse actions.
      ReadableFileFileFilter knownIndelFilter = new ReadableFileFileFilter("Known Indels VCF File", VCF_EXTENSIONS);
      // Placeholder text shows while the field is empty; an empty known-indels path passes
      // focusFirstInvalidField and is saved as an empty value, which removes its key.
      knownIndelsField1 = new PlaceholderTextField("Optional.");
      knownIndelsField1.setInputVerifier(
          new ReadableFileInputVerifier(knownIndelsField1, "known indels VCF", VCF_EXTENSIONS));
      knownIndelsField1.addFocusListener(caretPositionFocusListener);
      knownIndelsField1
          .setTransferHandler(new ReadableFileTransferHandler(knownIndelsField1, VCF_EXTENSIONS));
      JButton browseKnownIndelsButton1 =
          new JButton(new ChooseFileAction(knownIndelsField1, knownIndelFilter));
      browseButtonList.add(browseKnownIndelsButton1);
      knownIndelsField2 = new PlaceholderTextField("Optional.");
      knownIndelsField2.setInputVerifier(
          new ReadableFileInputVerifier(knownIndelsField2, "Known Indels VCF", VCF_EXTENSIONS));
      knownIndelsField2.addFocusListener(caretPositionFocusListener);
      knownIndelsField2
          .setTransferHandler(new ReadableFileTransferHandler(knownIndelsField2, VCF_EXTENSIONS));
      JButton browseKnownIndelsButton2 =
          new JButton(new ChooseFileAction(knownIndelsField2, knownIndelFilter));
      browseButtonList.add(browseKnownIndelsButton2);

      ngsLayout.putConstraint(SpringLayout.NORTH, java17ExecutableLabel,
          15, SpringLayout.NORTH, ngsPanel);
      ngsLayout.putConstraint(SpringLayout.WEST, java17ExecutableLabel,
          5, SpringLayout.WEST, ngsPanel);

      ngsLayout.putConstraint(SpringLayout.NORTH, searchJava17Panel,
          -1, SpringLayout.SOUTH, java17ExecutableLabel);
      if (SystemUtils.IS_OS_WINDOWS) {
        ngsLayout.putConstraint(SpringLayout.EAST, searchJava17Panel,
            -4, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, java17Field,
            5, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, java17Field,
            -7, SpringLayout.WEST, searchJava17Panel);
      } else {
        ngsLayout.putConstraint(SpringLayout.EAST, searchJava17Panel,
            0, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, java17Field,
            0, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, java17Field,
            0, SpringLayout.WEST, searchJava17Panel);
      }
      ngsLayout.putConstraint(SpringLayout.NORTH, java17Field,
          0, SpringLayout.SOUTH, java17ExecutableLabel);

      ngsLayout.putConstraint(SpringLayout.NORTH, gatkJarLabel,
          15, SpringLayout.SOUTH, java17Field);
      ngsLayout.putConstraint(SpringLayout.WEST, gatkJarLabel,
          5, SpringLayout.WEST, ngsPanel);

      ngsLayout.putConstraint(SpringLayout.NORTH, browseGatkJarButton,
          -1, SpringLayout.SOUTH, gatkJarLabel);
      if (SystemUtils.IS_OS_WINDOWS) {
        ngsLayout.putConstraint(SpringLayout.EAST, browseGatkJarButton,
            -4, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, gatkJarField,
            5, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, gatkJarField,
            -7, SpringLayout.WEST, browseGatkJarButton);
      } else {
        ngsLayout.putConstraint(SpringLayout.EAST, browseGatkJarButton,
            0, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, gatkJarField,
            0, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, gatkJarField,
            0, SpringLayout.WEST, browseGatkJarButton);
      }
      ngsLayout.putConstraint(SpringLayout.NORTH, gatkJarField,
          0, SpringLayout.SOUTH, gatkJarLabel);

      ngsLayout.putConstraint(SpringLayout.NORTH, gtfLabel,
          15, SpringLayout.SOUTH, gatkJarField);
      ngsLayout.putConstraint(SpringLayout.WEST, gtfLabel,
          5, SpringLayout.WEST, ngsPanel);

      ngsLayout.putConstraint(SpringLayout.NORTH, browseGtfButton,
          -1, SpringLayout.SOUTH, gtfLabel);
      if (SystemUtils.IS_OS_WINDOWS) {
        ngsLayout.putConstraint(SpringLayout.EAST, browseGtfButton,
            -4, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, gtfField,
            5, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, gtfField,
            -7, SpringLayout.WEST, browseGtfButton);
      } else {
        ngsLayout.putConstraint(SpringLayout.EAST, browseGtfButton,
            0, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, gtfField,
            0, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, gtfField,
            0, SpringLayout.WEST, browseGtfButton);
      }
      ngsLayout.putConstraint(SpringLayout.NORTH, gtfField,
          0, SpringLayout.SOUTH, gtfLabel);

      ngsLayout.putConstraint(SpringLayout.NORTH, dbSnpLabel,
          15, SpringLayout.SOUTH, gtfField);
      ngsLayout.putConstraint(SpringLayout.WEST, dbSnpLabel,
          5, SpringLayout.WEST, ngsPanel);

      ngsLayout.putConstraint(SpringLayout.NORTH, browseDbSnpButton,
          -1, SpringLayout.SOUTH, dbSnpLabel);
      if (SystemUtils.IS_OS_WINDOWS) {
        ngsLayout.putConstraint(SpringLayout.EAST, browseDbSnpButton,
            -4, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, dbSnpField,
            5, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, dbSnpField,
            -7, SpringLayout.WEST, browseDbSnpButton);
      } else {
        ngsLayout.putConstraint(SpringLayout.EAST, browseDbSnpButton,
            0, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, dbSnpField,
            0, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, dbSnpField,
            0, SpringLayout.WEST, browseDbSnpButton);
      }
      ngsLayout.putConstraint(SpringLayout.NORTH, dbSnpField,
          0, SpringLayout.SOUTH, dbSnpLabel);

      ngsLayout.putConstraint(SpringLayout.NORTH, knownIndelsLabel,
          15, SpringLayout.SOUTH, dbSnpField);
      ngsLayout.putConstraint(SpringLayout.WEST, knownIndelsLabel,
          5, SpringLayout.WEST, ngsPanel);

      ngsLayout.putConstraint(SpringLayout.NORTH, browseKnownIndelsButton1,
          -1, SpringLayout.SOUTH, knownIndelsLabel);
      if (SystemUtils.IS_OS_WINDOWS) {
        ngsLayout.putConstraint(SpringLayout.EAST, browseKnownIndelsButton1,
            -4, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, knownIndelsField1,
            5, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, knownIndelsField1,
            -7, SpringLayout.WEST, browseKnownIndelsButton1);
      } else {
        ngsLayout.putConstraint(SpringLayout.EAST, browseKnownIndelsButton1,
            0, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, knownIndelsField1,
            0, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, knownIndelsField1,
            0, SpringLayout.WEST, browseKnownIndelsButton1);
      }
      ngsLayout.putConstraint(SpringLayout.NORTH, knownIndelsField1,
          0, SpringLayout.SOUTH, knownIndelsLabel);

      // The second known-indels row has no label of its own and sits under the first field; on
      // Windows its button is 3 and its field 4 pixels below, elsewhere the button starts 1 pixel
      // above the first field's bottom and the field touches it.
      if (SystemUtils.IS_OS_WINDOWS) {
        ngsLayout.putConstraint(SpringLayout.NORTH, browseKnownIndelsButton2,
            3, SpringLayout.SOUTH, knownIndelsField1);
        ngsLayout.putConstraint(SpringLayout.EAST, browseKnownIndelsButton2,
            -4, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, knownIndelsField2,
            5, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, knownIndelsField2,
            -7, SpringLayout.WEST, browseKnownIndelsButton2);
        ngsLayout.putConstraint(SpringLayout.NORTH, knownIndelsField2,
            4, SpringLayout.SOUTH, knownIndelsField1);
      } else {
        ngsLayout.putConstraint(SpringLayout.NORTH, browseKnownIndelsButton2,
            -1, SpringLayout.SOUTH, knownIndelsField1);
        ngsLayout.putConstraint(SpringLayout.EAST, browseKnownIndelsButton2,
            0, SpringLayout.EAST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.WEST, knownIndelsField2,
            0, SpringLayout.WEST, ngsPanel);
        ngsLayout.putConstraint(SpringLayout.EAST, knownIndelsField2,
            0, SpringLayout.WEST, browseKnownIndelsButton2);
        ngsLayout.putConstraint(SpringLayout.NORTH, knownIndelsField2,
            0, SpringLayout.SOUTH, knownIndelsField1);
      }

      ngsPanel.add(java17ExecutableLabel);
      ngsPanel.add(java17Field);
      ngsPanel.add(searchJava17Panel);
      ngsPanel.add(gatkJarLabel);
      ngsPanel.add(gatkJarField);
      ngsPanel.add(browseGatkJarButton);
      ngsPanel.add(gtfLabel);
      ngsPanel.add(gtfField);
      ngsPanel.add(browseGtfButton);
      ngsPanel.add(dbSnpLabel);
      ngsPanel.add(dbSnpField);
      ngsPanel.add(browseDbSnpButton);
      ngsPanel.add(knownIndelsLabel);
      ngsPanel.add(knownIndelsField1);
      ngsPanel.add(browseKnownIndelsButton1);
      ngsPanel.add(knownIndelsField2);
      ngsPanel.add(browseKnownIndelsButton2);

      // Fixed height, 350 pixels on Windows and 340 elsewhere; neither is computed from the
      // children.
      Dimension ngsPanelSize;
      if (SystemUtils.IS_OS_WINDOWS) {
        ngsPanelSize = new Dimension(675, 350);
      } else {
        ngsPanelSize = new Dimension(675, 340);
      }
      ngsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, ngsPanelSize.height));
      ngsPanel.setMinimumSize(ngsPanelSize);
      ngsPanel.setPreferredSize(ngsPanelSize);
    }

    // give every browse button the preferred size of the one with the longest text
    browseButtonList.stream()
        .max(Comparator.comparingInt(button -> button.getText().length())).ifPresent(button -> {
          // Takes the preferred size of the button whose label has the most characters and sets it
          // on every other button in the list; the choice is by character count, not measured
          // width, and the chosen button keeps its own size.
          Dimension buttonSize = button.getPreferredSize();
          browseButtonList.stream().filter(other -> other != button).forEach(other -> {
            other.setPreferredSize(buttonSize);
          });
        });

    // Paths are loaded after the layout is built; setCaretPosition(0) after setText moves the
    // caret to the start of a long path.
    fastpField.setText(getFastpExecutable());
    fastpField.setCaretPosition(0);
    fastpOptionsArea.setCaretPosition(0);
    hisat2Field.setText(getHisat2Executable());
    hisat2Field.setCaretPosition(0);
    hisat2IndexField.setText(getHisat2Index());
    hisat2IndexField.setCaretPosition(0);
    java17Field.setText(getJava17Executable());
    java17Field.setCaretPosition(0);
    gatkJarField.setText(getGatkJar());
    gtfField.setText(getGtf());
    dbSnpField.setText(getDbSnpVcf());
    knownIndelsField1.setText(getKnownSitesVcf1());
    knownIndelsField2.setText(getKnownSitesVcf2());

    // The Python row sits in its own titled panel with a BorderLayout and a 7 pixel horizontal
    // gap, outside the fixed-size sections.
    JPanel pythonPanel = new JPanel(new BorderLayout(7, 0));
    pythonPanel.setBorder(BorderFactory.createTitledBorder("Python 3 Executable"));
    // No input verifier or drop handler is set on this field, so any text is accepted while
    // editing.
    python3Field = new YappyTextField();
    python3Field.setText(getPython3Executable());
    python3Field.setCaretPosition(0);
    pythonPanel.add(python3Field, BorderLayout.CENTER);
    JButton browsePythonButton = new JButton(new ChooseFileAction(python3Field,
        new ExecutableFileFileFilter("Python 3 Executable File")));
    // The browse button goes into the search panel and is not in browseButtonList, so it keeps its
    // own preferred size.
    pythonPanel.add(ExecutableSearchActions.create(python3Field, "python3", browsePythonButton,
        () -> hisat2Field.getText()), BorderLayout.EAST);
    // Capping the maximum height at the preferred height stops the vertical BoxLayout from
    // stretching this row.
    pythonPanel.setMaximumSize(
        new Dimension(Integer.MAX_VALUE, pythonPanel.getPreferredSize().height));
    rootPanel.add(pythonPanel);

    return rootPanel;
  }

  public String getPython3Executable() {
    // The key is written inline here rather than as a constant; the result is an empty string when
    // unset.
    return this.pluginConfig.getString("fastqToVcfRnaSeq.python3Executable", "");
  }

  /**
   * Needs the fields from getComponent. Writes every property each time, even when unchanged, and
   * each write goes through updateProperty, so each fires a change event. A path that fails its
   * check is stored as an empty string, which removes its key. For example, a HISAT2 field naming
   * a missing file becomes empty and clears the stored HISAT2 path, while a valid path is stored.
   */
  public void save() {
    fastpOptionsPanel.savePresets();
    // The Python path is stripped and passed through unquoteExecutablePath but stored without any
    // validity check.
    saveProperty("fastqToVcfRnaSeq.python3Executable",
        PathUtils.unquoteExecutablePath(this.python3Field.getText().strip()));
    // Executable paths go through unquoteExecutablePath before the check; the readable-file paths
    // below are checked and stored as typed, with no strip or unquote.
    String fastpExecutable = PathUtils.unquoteExecutablePath(fastpField.getText());
    if (!PathUtils.isValidExecutableFile(fastpExecutable)) {
      fastpExecutable = "";
    }
    setFastpExecutable(fastpExecutable);
    // Options text is stored as typed; an empty area removes the key, so the next getFastpOptions
    // returns the default options string again.
    setFastpOptions(fastpOptionsArea.getText());
    String hisat2Executable = PathUtils.unquoteExecutablePath(hisat2Field.getText());
    if (!PathUtils.isValidExecutableFile(hisat2Executable)) {
      hisat2Executable = "";
    }
    setHisat2Executable(hisat2Executable);
    String hisat2Index = hisat2IndexField.getText();
    if (!PathUtils.isValidReadableFile(hisat2Index, new String[]{HT2_SUFFIX})) {
      hisat2Index = "";
    }
    setHisat2Index(hisat2Index);
    String java17Executable = PathUtils.unquoteExecutablePath(java17Field.getText());
    if (!PathUtils.isValidExecutableFile(java17Executable)) {
      java17Executable = "";
    }
    setJava17Executable(java17Executable);
    String gatkJar = gatkJarField.getText();
    if (!PathUtils.isValidReadableFile(gatkJar, new String[]{LOCAL_JAR_SUFFIX})) {
      gatkJar = "";
    }
    setGatkJar(gatkJar);
    String gtf = gtfField.getText();
    if (!PathUtils.isValidReadableFile(gtf, GTF_EXTENSIONS)) {
      gtf = "";
    }
    setGtf(gtf);
    String dbSnpVcf = dbSnpField.getText();
    if (!PathUtils.isValidReadableFile(dbSnpVcf, VCF_EXTENSIONS)) {
      dbSnpVcf = "";
    }
    setDbSnpVcf(dbSnpVcf);
    String knownIndels1 = knownIndelsField1.getText();
    if (!PathUtils.isValidReadableFile(knownIndels1, VCF_EXTENSIONS)) {
      knownIndels1 = "";
    }
    setKnownSitesVcf1(knownIndels1);
    String knownIndels2 = knownIndelsField2.getText();
    if (!PathUtils.isValidReadableFile(knownIndels2, VCF_EXTENSIONS)) {
      knownIndels2 = "";
    }
    setKnownSitesVcf2(knownIndels2);
  }

  @Override
  public String getID() {
    // The ID is the plugin's class name, not this class's name.
    return FastqToVcfPlugin.class.getName();
  }

  public String getTutorialId() {
    return tutorialId;
  }

  /**
   * Checks the stored config values, not the dialog fields, so it works when no component exists.
   * The order is Python non-blank, then fastp, HISAT2, index, Java, GATK jar, GTF and dbSNP, and
   * the first failure returns false. The known-indels paths are not checked. For example, a stored
   * annotation path ending in .gff.gz that is readable passes, while one ending in .txt fails.
   */
  public boolean isComplete() {
    if (getPython3Executable().isBlank()) {
      return false;
    }
    if (!PathUtils.isValidExecutableFile(getFastpExecutable())) {
      return false;
    }
    if (!PathUtils.isValidExecutableFile(getHisat2Executable())) {
      return false;
    }
    if (!PathUtils.isValidReadableFile(getHisat2Index(), new String[]{HT2_SUFFIX})) {
      return false;
    }
    if (!PathUtils.isValidExecutableFile(getJava17Executable())) {
      return false;
    }
    if (!PathUtils.isValidReadableFile(getGatkJar(), new String[]{LOCAL_JAR_SUFFIX})) {
      return false;
    }
    if (!PathUtils.isValidReadableFile(getGtf(), GTF_EXTENSIONS)) {
      return false;
    }
    return PathUtils.isValidReadableFile(getDbSnpVcf(), VCF_EXTENSIONS);
  }

  public String getFastpExecutable() {
    return this.pluginConfig.getString(FASTP_EXECUTABLE_KEY, "");
  }

  public void setFastpExecutable(String fastp) {
    saveProperty(FASTP_EXECUTABLE_KEY, fastp);
  }

  /**
   * When the key is unset this returns the built-in default options string; the same literal is
   * the default in setFastpOptions, so the old value in its change event matches what this getter
   * returned.
   */
  public String getFastpOptions() {
    return this.pluginConfig.getString(FASTP_OPTIONS_KEY,
        "--compression=9 --verbose --detect_adapter_for_pe --trim_poly_g"
            + " --cut_front --cut_tail --cut_mean_quality=20 --unqualified_percent_limit=20 "
            + "--length_required=30");
  }

  public void setFastpOptions(String fastpOptions) {
    updateProperty(FASTP_OPTIONS_KEY, fastpOptions,
        "--compression=9 --verbose --detect_adapter_for_pe --trim_poly_g"
            + " --cut_front --cut_tail --cut_mean_quality=20 --unqualified_percent_limit=20 "
            + "--length_required=30");
  }

  public String getHisat2Executable() {
    return this.pluginConfig.getString(HISAT2_EXECUTABLE_KEY, "");
  }

  public void setHisat2Executable(String hisat2Executable) {
    saveProperty(HISAT2_EXECUTABLE_KEY, hisat2Executable);
  }

  public String getHisat2Index() {
    return this.pluginConfig.getString(HISAT2_INDEX_KEY, "");
  }

  public void setHisat2Index(String hisat2Index) {
    saveProperty(HISAT2_INDEX_KEY, hisat2Index);
  }

  /**
   * Both Java 17 accessors use JAVA8_EXECUTABLE_KEY.
   */
  public String getJava17Executable() {
    return this.pluginConfig.getString(JAVA8_EXECUTABLE_KEY, "");
  }

  public void setJava17Executable(String java17Executable) {
    saveProperty(JAVA8_EXECUTABLE_KEY, java17Executable);
  }

  public String getGatkJar() {
    return this.pluginConfig.getString(GATK_JAR_KEY, "");
  }

  public void setGatkJar(String gatkJar) {
    saveProperty(GATK_JAR_KEY, gatkJar);
  }

  public String getGtf() {
    return this.pluginConfig.getString(GTF_KEY, "");
  }

  public void setGtf(String gtf) {
    saveProperty(GTF_KEY, gtf);
  }

  public String getDbSnpVcf() {
    return this.pluginConfig.getString(DBSNP_VCF_KEY, "");
  }

  public void setDbSnpVcf(String dbsnpVcf) {
    saveProperty(DBSNP_VCF_KEY, dbsnpVcf);
  }

  public String getKnownSitesVcf1() {
    return this.pluginConfig.getString(KNOWN_SITES_VCF1_KEY, "");
  }

  public void setKnownSitesVcf1(String knownSitesVcf1) {
    saveProperty(KNOWN_SITES_VCF1_KEY, knownSitesVcf1);
  }

  public String getKnownSitesVcf2() {
    return this.pluginConfig.getString(KNOWN_SITES_VCF2_KEY, "");
  }

  public void setKnownSitesVcf2(String knownSitesVcf2) {
    saveProperty(KNOWN_SITES_VCF2_KEY, knownSitesVcf2);
  }

  /**
   * Reads the old value with the given default before changing anything, so the event reports what
   * the getter returned. A null or empty value removes the key from the underlying config instead
   * of storing an empty string; otherwise the value is set. The change event fires in both cases,
   * with the key as the property name. For example, clearing a stored GTF path gives an old value
   * equal to that path and an empty new value.
   */
  private void updateProperty(String key, String value, String defaultValue) {
    String oldValue = pluginConfig.getString(key, defaultValue);
    if (StringUtils.isEmpty(value)) {
      pluginConfig.getConfig().clearProperty(key);
    } else {
      pluginConfig.setProperty(key, value);
    }
    firePropertyChange(key, oldValue, value);
  }

  /**
   * For keys whose getter uses the empty string as its default.
   */
  private void saveProperty(String key, String value) {
    updateProperty(key, value, "");
  }

  /**
   * Builds a modal dialog around a fresh getComponent tree and blocks in setVisible until it
   * closes. A parent that is a Frame owns the dialog directly; any other parent is cast to Dialog,
   * so it must be a Dialog or null.
   */
  public void showDialog(Window parent) {
    JDialog dialog;
    if (parent instanceof Frame) {
      dialog = new JDialog((Frame) parent, getLabel(), true);
    } else {
      dialog = new JDialog((Dialog) parent, getLabel(), true);
    }
    FrameworkComponentUtilities.makeClosableWithEscapeKey(dialog);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    Container contentPane = dialog.getContentPane();

    // getComponent replaces the field references here, so the save action works on this dialog's
    // fields.
    Component preferenceComponent = getComponent();
    JScrollPane scrollPane = new JScrollPane(preferenceComponent);
    contentPane.add(scrollPane, BorderLayout.CENTER);
    FrameworkComponentUtilities.updateScrollBarUnitIncrement(scrollPane);

    JPanel southPanel = new JPanel();
    contentPane.add(southPanel, BorderLayout.SOUTH);
    if (SystemUtils.IS_OS_WINDOWS) {
      southPanel.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
    } else {
      southPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }
    southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));

    // A null or empty tutorialId leaves out the link.
    if (StringUtils.isNotEmpty(tutorialId)) {
      southPanel.add(FrameworkComponentUtilities.createOpenTutorialLink(tutorialId));
    }
    // Glue pushes Cancel and OK to the right edge.
    southPanel.add(Box.createHorizontalGlue());

    JButton cancelButton = new JButton(new CancelAction(dialog));
    southPanel.add(cancelButton);

    // Windows gets a 7 pixel gap between Cancel and OK; elsewhere the buttons touch.
    if (SystemUtils.IS_OS_WINDOWS) {
      southPanel.add(Box.createHorizontalStrut(7));
    }
    JButton okButton = new JButton(new SaveAction(dialog, this));
    southPanel.add(okButton);

    // Both buttons get the wider of their two preferred widths while keeping their own heights.
    int buttonWidth = Math.max(cancelButton.getPreferredSize().width,
        okButton.getPreferredSize().width);
    Stream.of(cancelButton, okButton).forEach(button -> {
      button.setPreferredSize(new Dimension(buttonWidth, button.getPreferredSize().height));
    });
    // Enter in the dialog activates the OK button.
    dialog.getRootPane().setDefaultButton(okButton);

    if (SystemUtils.IS_OS_WINDOWS) {
      // Width is the component's preferred width plus a margin, 40 pixels on Windows and 20
      // elsewhere; height is fixed at 600, and the scroll pane handles any overflow.
      dialog.setSize(preferenceComponent.getPreferredSize().width + 40, 600);
    } else {
      dialog.setSize(preferenceComponent.getPreferredSize().width + 20, 600);
    }
    dialog.setLocationRelativeTo(parent);
    dialog.addWindowListener(new ScrollResetWindowListener(this, scrollPane));
    // Modal, so this returns only after the dialog has closed.
    dialog.setVisible(true);

    // After closing, the content is removed, the dialog disposed and the text component references
    // cleared, so save or focusFirstInvalidField called from here on would find null fields.
    dialog.getContentPane().removeAll();
    dialog.dispose();
    fastpField = null;
    fastpOptionsArea = null;
    hisat2Field = null;
    python3Field = null;
    hisat2IndexField = null;
    java17Field = null;
    gatkJarField = null;
    gtfField = null;
    dbSnpField = null;
    knownIndelsField1 = null;
    knownIndelsField2 = null;
  }

  /**
   * Checks the raw field text top to bottom in layout order and focuses the first field that
   * fails; the known-indels fields are optional and pass when empty, and the Python field only
   * needs to be non-blank. Nothing is focused if all pass. Unlike save, the text is not unquoted
   * first.
   */
  final void focusFirstInvalidField() {
    if (!PathUtils.isValidExecutableFile(fastpField.getText())) {
      fastpField.requestFocus();
    } else if (!PathUtils.isValidExecutableFile(hisat2Field.getText())) {
      hisat2Field.requestFocus();
    } else if (!PathUtils.isValidReadableFile(hisat2IndexField.getText(), new String[]{HT2_SUFFIX})) {
      hisat2IndexField.requestFocus();
    } else if (!PathUtils.isValidExecutableFile(java17Field.getText())) {
      java17Field.requestFocus();
    } else if (!PathUtils.isValidReadableFile(gatkJarField.getText(), new String[]{LOCAL_JAR_SUFFIX})) {
      gatkJarField.requestFocus();
    } else if (!PathUtils.isValidReadableFile(gtfField.getText(), GTF_EXTENSIONS)) {
      gtfField.requestFocus();
    } else if (!PathUtils.isValidReadableFile(dbSnpField.getText(), VCF_EXTENSIONS)) {
      dbSnpField.requestFocus();
    } else if (!knownIndelsField1.getText().isEmpty()
        && !PathUtils.isValidReadableFile(knownIndelsField1.getText(), VCF_EXTENSIONS)) {
      knownIndelsField1.requestFocus();
    } else if (!knownIndelsField2.getText().isEmpty()
        && !PathUtils.isValidReadableFile(knownIndelsField2.getText(), VCF_EXTENSIONS)) {
      knownIndelsField2.requestFocus();
    } else if (python3Field.getText().isBlank()) {
      python3Field.requestFocus();
    }
  }
}
