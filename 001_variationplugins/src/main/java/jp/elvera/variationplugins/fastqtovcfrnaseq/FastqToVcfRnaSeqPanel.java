package jp.elvera.variationplugins.fastqtovcfrnaseq;

import htsjdk.samtools.util.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jp.elvera.framework.model.Disposable;
import jp.elvera.framework.rnaseq.FastqFileUtils;
import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.framework.rnaseq.ui.PrepareTable;
import jp.elvera.framework.rnaseq.ui.ProcessTable;
import jp.elvera.framework.rnaseq.ui.ReadableFileFileFilter;
import jp.elvera.framework.rnaseq.ui.ResetCaretPositionFocusListener;
import jp.elvera.framework.rnaseq.ui.StreamTextArea;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.PlaceholderTextField;
import jp.elvera.framework.ui.YappyTextField;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.WordUtils;

public class FastqToVcfRnaSeqPanel extends JPanel implements Disposable {
  private static final Logger logger = Logger.getLogger(FastqToVcfRnaSeqPanel.class.getName());

  static final String[] processColumnNames = { "Sample", "Filter-passing Reads", "% Alignment Rate", "Filter-passing Variants" };

  private static final String RUN_LOG_FILE_NAME = "run.log";
  private static final String SUMMARY_FILE_NAME = "summary.txt";
  private static final String VERSIONS_FILE_NAME = "versions.log";
  private static final int STRUT_WIDTH = 5;
  private static final int NARROW_WRAP_WIDTH = 40;
  private static final int WIDE_WRAP_WIDTH = 80;

  private static final String PIPELINE_NAME = "fastq-to-vcf";
  private static final String SCATTER_MODE = "scatter";

  final YappyTextField hisat2IndexPathTextField;
  final YappyTextField gtfPathTextField;
  final YappyTextField dbSnpVcfPathTextField;
  final PlaceholderTextField knownSitesVcfPath1TextField;
  final PlaceholderTextField knownSitesVcfPath2TextField;
  final JRadioButton singleEndButton;
  final JRadioButton pairedEndButton;
  final YappyTextField directoryTextField;
  final JPanel samplesPanel;
  private final PrepareTable prepareTable;
  final JCheckBox keepIntermediateFilesCheckBox;
  final JCheckBox multiThreadCheckBox;
  final JTable processTable;
  final JProgressBar progressBar;
  final JButton stopButton;
  final JButton pauseOrResumeButton;
  final JButton openOutputFolderButton;
  final StreamTextArea logTextArea;
  final Action chooseHisat2IndexAction;
  final Action chooseGtfAction;
  final Action chooseDbSnpVcfAction;
  final Action chooseKnownSitesVcf1Action;
  final Action chooseKnownSitesVcf2Action;
  final Action chooseDirectoryAction;
  final Action openPreferencesAction;
  private final Action runAction;
  final FastqToVcfRnaSeqPreference preference;
  final DefaultTableModel prepareTableModel;
  final DefaultTableModel processTableModel;

  PrintStream originalStream;
  Deque<PublishableTask> taskDeque;
  int taskCount;
  Path workingDirectory;
  PipelineWorker worker;
  /**
   * This is non-null only between startWorker and stopWorker.
   */
  private ScheduledExecutorService periodicalTablePainter;  // for rendering the ProcessTable while a task is running

  public FastqToVcfRnaSeqPanel(FastqToVcfRnaSeqPreference aPreference) {
    preference = aPreference;

    setLayout(new BorderLayout());

    /* Input */
    JPanel inputPanel = new JPanel();
    add(inputPanel, BorderLayout.CENTER);

    var focusListener = new ResetCaretPositionFocusListener();
    var buttons = new ArrayList<JButton>();

    var hisat2IndexLabel = new JLabel("HISAT2 Index");
    hisat2IndexPathTextField = new YappyTextField();
    hisat2IndexPathTextField.addFocusListener(focusListener);
    hisat2IndexPathTextField.setInputVerifier(new PathInputVerifier(this, hisat2IndexPathTextField, "HISAT2 index", ".ht2"));
    hisat2IndexPathTextField.setTransferHandler(new PathTransferHandler(this, hisat2IndexPathTextField, ".ht2"));
    hisat2IndexPathTextField.setText(aPreference.getHisat2Index());
    chooseHisat2IndexAction = new ChooseFileAction2(this, hisat2IndexPathTextField, new ReadableFileFileFilter("HISAT2 Index File", ".ht2"));
    var chooseHisat2IndexButton = new JButton(chooseHisat2IndexAction);

    var gtfLabel = new JLabel("GTF/GFF File");
    gtfPathTextField = new YappyTextField();
    gtfPathTextField.addFocusListener(focusListener);
    gtfPathTextField.setInputVerifier(new PathInputVerifier(this, gtfPathTextField, "GTF/GFF3", FastqToVcfRnaSeqPreference.GTF_EXTENSIONS));
    gtfPathTextField.setTransferHandler(new PathTransferHandler(this, gtfPathTextField, FastqToVcfRnaSeqPreference.GTF_EXTENSIONS));
    gtfPathTextField.setText(aPreference.getGtf());
    chooseGtfAction = new ChooseFileAction2(this, gtfPathTextField, new ReadableFileFileFilter("GTF File", FastqToVcfRnaSeqPreference.GTF_EXTENSIONS));
    var chooseGtfButton = new JButton(chooseGtfAction);

    var dbSnpVcfLabel = new JLabel("dbSNP VCF File");
    dbSnpVcfPathTextField = new YappyTextField();
    dbSnpVcfPathTextField.addFocusListener(focusListener);
    dbSnpVcfPathTextField.setInputVerifier(new PathInputVerifier(this, dbSnpVcfPathTextField, "dbSNP VCF", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
    dbSnpVcfPathTextField.setTransferHandler(new PathTransferHandler(this, dbSnpVcfPathTextField, FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
    dbSnpVcfPathTextField.setText(aPreference.getDbSnpVcf());
    chooseDbSnpVcfAction = new ChooseFileAction2(this, dbSnpVcfPathTextField, new ReadableFileFileFilter("dbSNP VCF File", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
    var chooseDbSnpVcfButton = new JButton(chooseDbSnpVcfAction);

    var knownSitesVcfLabel = new JLabel("Known Indels VCF File");
    var knownSitesVcfFileFilter = new ReadableFileFileFilter("Known Indels VCF Files", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS);
    knownSitesVcfPath1TextField = new PlaceholderTextField("Optional.");
    knownSitesVcfPath1TextField.addFocusListener(focusListener);
    knownSitesVcfPath1TextField.setInputVerifier(new PathInputVerifier(this, knownSitesVcfPath1TextField, "known indels VCF", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
    knownSitesVcfPath1TextField.setTransferHandler(new PathTransferHandler(this, knownSitesVcfPath1TextField, FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
    knownSitesVcfPath1TextField.setText(aPreference.getKnownSitesVcf1());
    chooseKnownSitesVcf1Action = new ChooseFileAction2(this, knownSitesVcfPath1TextField, knownSitesVcfFileFilter);
    var chooseKnownSitesVcf1Button = new JButton(chooseKnownSitesVcf1Action);
    knownSitesVcfPath2TextField = new PlaceholderTextField("Optional.");
    knownSitesVcfPath2TextField.addFocusListener(focusListener);
    knownSitesVcfPath2TextField.setInputVerifier(new PathInputVerifier(this, knownSitesVcfPath2TextField, "Known sites VCF", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
    knownSitesVcfPath2TextField.setTransferHandler(new PathTransferHandler(this, knownSitesVcfPath2TextField, FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
    knownSitesVcfPath2TextField.setText(aPreference.getKnownSitesVcf2());
    chooseKnownSitesVcf2Action = new ChooseFileAction2(this, knownSitesVcfPath2TextField, knownSitesVcfFileFilter);
    var chooseKnownSitesVcf2Button = new JButton(chooseKnownSitesVcf2Action);

    var separator = new JSeparator(JSeparator.HORIZONTAL);

    var readTypeLabel = new JLabel("Read Type");
    var buttonGroup = new ButtonGroup();
    singleEndButton = new JRadioButton("Single End", true);
    buttonGroup.add(singleEndButton);
    pairedEndButton = new JRadioButton("Paired End", false);
    buttonGroup.add(pairedEndButton);

    var directoryLabel = new JLabel("Input FASTQs");
    directoryTextField = new PlaceholderTextField("Set the directory that contains FASTQ files to process. You can drop it here.");
    directoryTextField.addFocusListener(focusListener);
    directoryTextField.setInputVerifier(new DirectoryInputVerifier(this, directoryTextField));
    directoryTextField.setTransferHandler(new DirectoryTransferHandler(this, directoryTextField));
    chooseDirectoryAction = new ChooseDirectoryAction(this);
    var chooseDirectoryButton = new JButton(chooseDirectoryAction);

    var samplesLabel = new JLabel("Samples");
    samplesPanel = new JPanel(new CardLayout());
    // CardLayout shows either the "PREPARE" card (sample selection) or the "PROCESS" card (run
    // progress). Code elsewhere switches between them by these names.
    samplesPanel.setPreferredSize(new Dimension(960, 540));

    var preparePanel = new JPanel(new BorderLayout());
    samplesPanel.add("PREPARE", preparePanel);
    prepareTableModel = PrepareTable.createEmptyModel();
    prepareTable = new PrepareTable(prepareTableModel);
    var prepareTableScrollPane = new JScrollPane(prepareTable);
    preparePanel.add(prepareTableScrollPane, BorderLayout.CENTER);
    prepareTableScrollPane.setPreferredSize(new Dimension(960, 240));
    var prepareTableTransferHandler = new PrepareTableTransferHandler(this);
    prepareTable.setTransferHandler(prepareTableTransferHandler);
    prepareTableScrollPane.setTransferHandler(prepareTableTransferHandler);

    var buttonsLayout = new SpringLayout();
    var prepareButtonPanel = new JPanel(buttonsLayout);
    preparePanel.add(prepareButtonPanel, BorderLayout.SOUTH);
    if (SystemUtils.IS_OS_WINDOWS) {
      prepareButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    } else {
      prepareButtonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, -4));
    }

    keepIntermediateFilesCheckBox = new JCheckBox("Keep all intermediate files.", false);
    prepareButtonPanel.add(keepIntermediateFilesCheckBox);
    // These controls start disabled and are only turned on through setRunControlsEnabled once the
    // inputs validate.
    keepIntermediateFilesCheckBox.setEnabled(false);

    multiThreadCheckBox = new JCheckBox("High-speed processing. (It can slow other software.)", true);
    prepareButtonPanel.add(multiThreadCheckBox);
    multiThreadCheckBox.setEnabled(false);

    runAction = new RunAction(this);
    runAction.setEnabled(false);
    var runButton = new JButton(runAction);
    prepareButtonPanel.add(runButton);
    buttons.add(runButton);

    buttonsLayout.putConstraint(SpringLayout.NORTH, keepIntermediateFilesCheckBox, 0, SpringLayout.NORTH, prepareButtonPanel);
    buttonsLayout.putConstraint(SpringLayout.WEST, keepIntermediateFilesCheckBox, 0, SpringLayout.WEST, prepareButtonPanel);
    buttonsLayout.putConstraint(SpringLayout.NORTH, multiThreadCheckBox, 0, SpringLayout.SOUTH, keepIntermediateFilesCheckBox);
    buttonsLayout.putConstraint(SpringLayout.WEST, multiThreadCheckBox, 0, SpringLayout.WEST, keepIntermediateFilesCheckBox);
    buttonsLayout.putConstraint(SpringLayout.BASELINE, runButton, 0, SpringLayout.BASELINE, multiThreadCheckBox);
    buttonsLayout.putConstraint(SpringLayout.EAST, runButton, 0, SpringLayout.EAST, prepareButtonPanel);
    prepareButtonPanel.setPreferredSize(new Dimension(100, 50));

    var processPanel = new JPanel(new BorderLayout());
    samplesPanel.add("PROCESS", processPanel);
    processTableModel = new ProcessTableModel(this, new Object[][]{}, processColumnNames);
    processTable = new ProcessTable(processTableModel);
    var processTableScrollPane = new JScrollPane(processTable);
    processPanel.add(processTableScrollPane, BorderLayout.NORTH);
    processTableScrollPane.setPreferredSize(new Dimension(960, 140));

    JPanel detailPanel = new JPanel(new BorderLayout());
    processPanel.add(detailPanel, BorderLayout.CENTER);

    JPanel progressPanel = new JPanel();
    detailPanel.add(progressPanel, BorderLayout.NORTH);
    if (SystemUtils.IS_OS_WINDOWS) {
      progressPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    } else {
      progressPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    }
    progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));

    progressBar = new JProgressBar();
    progressPanel.add(progressBar);
    progressBar.setStringPainted(true);

    progressPanel.add(Box.createHorizontalStrut(STRUT_WIDTH));

    stopButton = new JButton(new StopAction(this));
    progressPanel.add(stopButton);
    buttons.add(stopButton);

    if (SystemUtils.IS_OS_WINDOWS) {
      progressPanel.add(Box.createHorizontalStrut(STRUT_WIDTH));
    }

    pauseOrResumeButton = new JButton(new ResumeAction(this));
    progressPanel.add(pauseOrResumeButton);
    buttons.add(pauseOrResumeButton);

    openOutputFolderButton = new JButton(new OpenOutputFolderAction(this));
    progressPanel.add(openOutputFolderButton);
    openOutputFolderButton.setVisible(false);

    logTextArea = new StreamTextArea(12, 50);
    var logTextAreaScrollPane = new JScrollPane(logTextArea);
    detailPanel.add(logTextAreaScrollPane, BorderLayout.CENTER);
    logTextAreaScrollPane.setMinimumSize(new Dimension(1, 420));

    logTextArea.setBackground(detailPanel.getBackground());
    logTextArea.setEditable(false);
    logTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, logTextArea.getFont().getSize() - 1));
    logTextArea.setLineWrap(true);
    logTextAreaScrollPane.setBorder(BorderFactory.createEmptyBorder());

    var springLayout = new SpringLayout();
    inputPanel.setLayout(springLayout);
    springLayout.putConstraint(SpringLayout.BASELINE, hisat2IndexLabel, 0, SpringLayout.BASELINE, chooseHisat2IndexButton);
    springLayout.putConstraint(SpringLayout.EAST, hisat2IndexLabel, 0, SpringLayout.EAST, knownSitesVcfLabel);
    springLayout.putConstraint(SpringLayout.BASELINE, hisat2IndexPathTextField, 0, SpringLayout.BASELINE, chooseHisat2IndexButton);
    springLayout.putConstraint(SpringLayout.WEST, hisat2IndexPathTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.EAST, hisat2IndexPathTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.NORTH, chooseHisat2IndexButton, 10, SpringLayout.NORTH, inputPanel);
    springLayout.putConstraint(SpringLayout.WEST, chooseHisat2IndexButton, 0, SpringLayout.WEST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.EAST, chooseHisat2IndexButton, 0, SpringLayout.EAST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.BASELINE, gtfLabel, 0, SpringLayout.BASELINE, chooseGtfButton);
    springLayout.putConstraint(SpringLayout.EAST, gtfLabel, 0, SpringLayout.EAST, knownSitesVcfLabel);
    springLayout.putConstraint(SpringLayout.BASELINE, gtfPathTextField, 0, SpringLayout.BASELINE, chooseGtfButton);
    springLayout.putConstraint(SpringLayout.WEST, gtfPathTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.EAST, gtfPathTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
    if (SystemUtils.IS_OS_WINDOWS) {
      springLayout.putConstraint(SpringLayout.NORTH, chooseGtfButton, 5, SpringLayout.SOUTH, chooseHisat2IndexButton);
    } else {
      springLayout.putConstraint(SpringLayout.NORTH, chooseGtfButton, 0, SpringLayout.SOUTH, chooseHisat2IndexButton);
    }
    springLayout.putConstraint(SpringLayout.WEST, chooseGtfButton, 0, SpringLayout.WEST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.EAST, chooseGtfButton, 0, SpringLayout.EAST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.BASELINE, dbSnpVcfLabel, 0, SpringLayout.BASELINE, chooseDbSnpVcfButton);
    springLayout.putConstraint(SpringLayout.EAST, dbSnpVcfLabel, 0, SpringLayout.EAST, knownSitesVcfLabel);
    springLayout.putConstraint(SpringLayout.BASELINE, dbSnpVcfPathTextField, 0, SpringLayout.BASELINE, chooseDbSnpVcfButton);
    springLayout.putConstraint(SpringLayout.WEST, dbSnpVcfPathTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.EAST, dbSnpVcfPathTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
    if (SystemUtils.IS_OS_WINDOWS) {
      springLayout.putConstraint(SpringLayout.NORTH, chooseDbSnpVcfButton, 5, SpringLayout.SOUTH, chooseGtfButton);
    } else {
      springLayout.putConstraint(SpringLayout.NORTH, chooseDbSnpVcfButton, 0, SpringLayout.SOUTH, chooseGtfButton);
    }
    springLayout.putConstraint(SpringLayout.WEST, chooseDbSnpVcfButton, 0, SpringLayout.WEST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.EAST, chooseDbSnpVcfButton, 0, SpringLayout.EAST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.BASELINE, knownSitesVcfLabel, 0, SpringLayout.BASELINE, chooseKnownSitesVcf1Button);
    springLayout.putConstraint(SpringLayout.WEST, knownSitesVcfLabel, 14, SpringLayout.WEST, inputPanel);
    springLayout.putConstraint(SpringLayout.BASELINE, knownSitesVcfPath1TextField, 0, SpringLayout.BASELINE, chooseKnownSitesVcf1Button);
    springLayout.putConstraint(SpringLayout.WEST, knownSitesVcfPath1TextField, 10, SpringLayout.EAST, knownSitesVcfLabel);
    if (SystemUtils.IS_OS_WINDOWS) {
      springLayout.putConstraint(SpringLayout.EAST, knownSitesVcfPath1TextField, -5, SpringLayout.WEST, chooseKnownSitesVcf1Button);
      springLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf1Button, 5, SpringLayout.SOUTH, chooseDbSnpVcfButton);
    } else {
      springLayout.putConstraint(SpringLayout.EAST, knownSitesVcfPath1TextField, 0, SpringLayout.WEST, chooseKnownSitesVcf1Button);
      springLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf1Button, 0, SpringLayout.SOUTH, chooseDbSnpVcfButton);
    }
    springLayout.putConstraint(SpringLayout.WEST, chooseKnownSitesVcf1Button, 0, SpringLayout.WEST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.EAST, chooseKnownSitesVcf1Button, 0, SpringLayout.EAST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.BASELINE, knownSitesVcfPath2TextField, 0, SpringLayout.BASELINE, chooseKnownSitesVcf2Button);
    springLayout.putConstraint(SpringLayout.WEST, knownSitesVcfPath2TextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.EAST, knownSitesVcfPath2TextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
    if (SystemUtils.IS_OS_WINDOWS) {
      springLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf2Button, 0, SpringLayout.SOUTH, chooseKnownSitesVcf1Button);
    } else {
      // A negative offset pulls the second known-sites row up under the first, so the two optional
      // fields read as one group. Windows uses 0 here.
      springLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf2Button, -6, SpringLayout.SOUTH, chooseKnownSitesVcf1Button);
    }
    springLayout.putConstraint(SpringLayout.WEST, chooseKnownSitesVcf2Button, 0, SpringLayout.WEST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.EAST, chooseKnownSitesVcf2Button, 0, SpringLayout.EAST, chooseDirectoryButton);
    if (SystemUtils.IS_OS_WINDOWS) {
      springLayout.putConstraint(SpringLayout.NORTH, separator, 5, SpringLayout.SOUTH, chooseKnownSitesVcf2Button);
    } else {
      springLayout.putConstraint(SpringLayout.NORTH, separator, 0, SpringLayout.SOUTH, chooseKnownSitesVcf2Button);
    }
    springLayout.putConstraint(SpringLayout.WEST, separator, 0, SpringLayout.WEST, knownSitesVcfLabel);
    springLayout.putConstraint(SpringLayout.EAST, separator, 0, SpringLayout.EAST, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.BASELINE, readTypeLabel, 0, SpringLayout.BASELINE, pairedEndButton);
    springLayout.putConstraint(SpringLayout.EAST, readTypeLabel, 0, SpringLayout.EAST, knownSitesVcfLabel);
    springLayout.putConstraint(SpringLayout.BASELINE, singleEndButton, 0, SpringLayout.BASELINE, pairedEndButton);
    springLayout.putConstraint(SpringLayout.WEST, singleEndButton, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.NORTH, pairedEndButton, 0, SpringLayout.SOUTH, separator);
    springLayout.putConstraint(SpringLayout.WEST, pairedEndButton, 10, SpringLayout.EAST, singleEndButton);
    springLayout.putConstraint(SpringLayout.BASELINE, directoryLabel, 0, SpringLayout.BASELINE, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.EAST, directoryLabel, 0, SpringLayout.EAST, knownSitesVcfLabel);
    springLayout.putConstraint(SpringLayout.BASELINE, directoryTextField, 0, SpringLayout.BASELINE, chooseDirectoryButton);
    springLayout.putConstraint(SpringLayout.WEST, directoryTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.EAST, directoryTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
    springLayout.putConstraint(SpringLayout.NORTH, chooseDirectoryButton, 0, SpringLayout.SOUTH, pairedEndButton);
    // chooseDirectoryButton anchors the right edge. Every other chooser button copies its west and
    // east edges, so all buttons share one column.
    springLayout.putConstraint(SpringLayout.EAST, chooseDirectoryButton, -4, SpringLayout.EAST, inputPanel);
    if (SystemUtils.IS_OS_WINDOWS) {
      springLayout.putConstraint(SpringLayout.NORTH, samplesLabel, 5, SpringLayout.SOUTH, chooseDirectoryButton);
    } else {
      springLayout.putConstraint(SpringLayout.NORTH, samplesLabel, 0, SpringLayout.SOUTH, chooseDirectoryButton);
    }
    springLayout.putConstraint(SpringLayout.EAST, samplesLabel, 0, SpringLayout.EAST, knownSitesVcfLabel);
    springLayout.putConstraint(SpringLayout.NORTH, samplesPanel, 0, SpringLayout.NORTH, samplesLabel);
    if (SystemUtils.IS_OS_WINDOWS) {
      springLayout.putConstraint(SpringLayout.WEST, samplesPanel, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
      springLayout.putConstraint(SpringLayout.EAST, samplesPanel, -1, SpringLayout.EAST, chooseDirectoryButton);
    } else {
      springLayout.putConstraint(SpringLayout.WEST, samplesPanel, 4, SpringLayout.WEST, knownSitesVcfPath1TextField);
      springLayout.putConstraint(SpringLayout.EAST, samplesPanel, -4, SpringLayout.EAST, chooseDirectoryButton);
    }
    springLayout.putConstraint(SpringLayout.SOUTH, samplesPanel, 0, SpringLayout.SOUTH, inputPanel);
    inputPanel.add(hisat2IndexLabel);
    inputPanel.add(hisat2IndexPathTextField);
    inputPanel.add(chooseHisat2IndexButton);
    inputPanel.add(gtfLabel);
    inputPanel.add(gtfPathTextField);
    inputPanel.add(chooseGtfButton);
    inputPanel.add(dbSnpVcfLabel);
    inputPanel.add(dbSnpVcfPathTextField);
    inputPanel.add(chooseDbSnpVcfButton);
    inputPanel.add(knownSitesVcfLabel);
    inputPanel.add(knownSitesVcfPath1TextField);
    inputPanel.add(chooseKnownSitesVcf1Button);
    inputPanel.add(knownSitesVcfPath2TextField);
    inputPanel.add(chooseKnownSitesVcf2Button);
    inputPanel.add(separator);
    inputPanel.add(readTypeLabel);
    inputPanel.add(singleEndButton);
    inputPanel.add(pairedEndButton);
    inputPanel.add(directoryLabel);
    inputPanel.add(directoryTextField);
    inputPanel.add(chooseDirectoryButton);
    inputPanel.add(samplesLabel);
    inputPanel.add(samplesPanel);

    JPanel bottomPanel = new JPanel();
    add(bottomPanel, BorderLayout.SOUTH);
    if (SystemUtils.IS_OS_WINDOWS) {
      bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 6));
    } else {
      bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }
    bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

    openPreferencesAction = new SettingsAction(aPreference);
    var detailButton = new JButton(openPreferencesAction);
    bottomPanel.add(detailButton);
    buttons.add(detailButton);

    var tutorialUri = aPreference.getTutorialLink();
    if (StringUtils.isNotEmpty(tutorialUri)) {
      var tutorialLink = FrameworkComponentUtilities.createOpenTutorialLink(tutorialUri);
      bottomPanel.add(tutorialLink);
    }

    bottomPanel.add(Box.createHorizontalGlue());

    var closeButton = new JButton(new CloseWindowAction());
    bottomPanel.add(closeButton);
    buttons.add(closeButton);

    // give all buttons the width of the widest one
    buttons.stream().mapToInt(button -> {
      var length = button.getPreferredSize().width;
      var icon = button.getIcon();
      if (Objects.nonNull(icon)) {
        length += icon.getIconWidth() + button.getIconTextGap();
      }
      return length;
    }).max().ifPresent(width -> buttons.forEach(button -> {
      button.setPreferredSize(new Dimension(width, button.getPreferredSize().height));
    }));

    /* Events */
    addAncestorListener(new PanelAncestorListener(this));
    singleEndButton.addItemListener(new ReadTypeChangeListener(this));
    // Any edit to the prepare table, such as ticking rows or reloading the directory, re-evaluates
    // whether a run can start.
    prepareTableModel.addTableModelListener(e -> setRunControlsEnabled(isInputValid()));
    aPreference.addPropertyChangeListener((PropertyChangeEvent evt) -> {
      switch (evt.getPropertyName()) {
        case "fastqToVcfRnaSeq.hisat2Index" -> hisat2IndexPathTextField.setText((String)evt.getNewValue());
        case "fastqToVcfRnaSeq.gtf" -> gtfPathTextField.setText((String)evt.getNewValue());
        case "fastqToVcfRnaSeq.dbSnpVcf" -> dbSnpVcfPathTextField.setText((String)evt.getNewValue());
        case "fastqToVcfRnaSeq.knownSitesVcf1" -> knownSitesVcfPath1TextField.setText((String)evt.getNewValue());
        case "fastqToVcfRnaSeq.knownSitesVcf2" -> knownSitesVcfPath2TextField.setText((String)evt.getNewValue());
        default -> { }
      }
      // Every preference change re-checks the inputs, including changes to properties that fill no
      // field here. Run also requires the preference to report that it is configured. The
      // table-model listener above does not check isConfigured.
      setRunControlsEnabled(((FastqToVcfRnaSeqPreference)evt.getSource()).isConfigured() && isInputValid());
    });
  }

  @Override
  public void dispose() {
    // The working directory is deleted only when a run is cut short. A finished run keeps its
    // output. The worker is stopped first, so it cannot still be writing while the delete runs.
    if (Objects.nonNull(worker) && !worker.isDone()) {
      stopWorker();
      deleteWorkingDirectory();
    }
    // This resets the button to its Pause state, so a later run starts with Pause offered rather
    // than a leftover Resume.
    pauseOrResumeButton.setAction(new PauseAction(this));
    // This restores the htsjdk global print stream captured before the run and clears the field,
    // so a second dispose does not restore a stale stream.
    if (Objects.nonNull(originalStream)) {
      Log.setGlobalPrintStream(originalStream);
      originalStream = null;
    }
  }

  @Override
  public boolean isDisposable() {
    // The user is asked only when a run is still active. Cancelling the dialog keeps the panel
    // open; OK allows dispose, which then stops the run.
    return Objects.isNull(worker) || worker.isDone() || JOptionPane.showConfirmDialog(this, "The pipeline process is still running.\nAre you sure to quit it?", null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
  }

  /**
   * Required paths must be readable files with the expected extension. The two known-sites fields
   * are optional: an empty field passes, while non-empty text must be a valid VCF. At least one
   * row must also be ticked in column 3 of the prepare table, so an empty table always returns
   * false.
   */
  final boolean isInputValid() {
    if (! PathUtils.isValidReadableFile(hisat2IndexPathTextField.getText(), ".ht2")) {
      return false;
    }
    if (! PathUtils.isValidReadableFile(gtfPathTextField.getText(), FastqToVcfRnaSeqPreference.GTF_EXTENSIONS)) {
      return false;
    }
    if (! PathUtils.isValidReadableFile(dbSnpVcfPathTextField.getText(), FastqToVcfRnaSeqPreference.VCF_EXTENSIONS)) {
      return false;
    }
    if (! StringUtils.isEmpty(knownSitesVcfPath1TextField.getText()) && ! PathUtils.isValidReadableFile(knownSitesVcfPath1TextField.getText(), FastqToVcfRnaSeqPreference.VCF_EXTENSIONS)) {
      return false;
    }
    if (! StringUtils.isEmpty(knownSitesVcfPath2TextField.getText()) && ! PathUtils.isValidReadableFile(knownSitesVcfPath2TextField.getText(), FastqToVcfRnaSeqPreference.VCF_EXTENSIONS)) {
      return false;
    }
    var rowCount = prepareTable.getRowCount();
    boolean foundSelected = false;
    for (int row = 0; row < rowCount; ++row) {
      // Column 3 is cast straight to boolean, so every row in the model must hold a non-null
      // Boolean there, or this throws.
      if ((boolean)prepareTable.getValueAt(row, 3)) {
        foundSelected = true;
        break;
      }
    }
    return foundSelected;
  }

  private void setRunControlsEnabled(boolean enabled) {
    keepIntermediateFilesCheckBox.setEnabled(enabled);
    multiThreadCheckBox.setEnabled(enabled);
    runAction.setEnabled(enabled);
  }

  /**
   * fastqs must be non-empty, because the input directory comes from the first file's parent.
   * Pairing of files into groups follows the read-type radio button that is selected at call time.
   */
  private void showFastqGroups(List<Path> fastqs) {
    var inputDir = fastqs.get(0).getParent();
    directoryTextField.setText(inputDir.toAbsolutePath().toString());
    directoryTextField.setCaretPosition(0);

    Object[][] rowData = PrepareTable.groupToTableData(FastqFileUtils.groupFastqFiles(fastqs, !singleEndButton.isSelected()));
    prepareTableModel.setDataVector(rowData, PrepareTable.COLUMN_NAMES);
    if (singleEndButton.isSelected()) {
      // Paired-end rows use a taller row height, presumably to fit both mate files in one cell.
      prepareTable.setRowHeight(18);
    } else {
      prepareTable.setRowHeight(30);
    }
    prepareTable.requestFocus();
  }

  /**
   * The table is cleared first, so an invalid directory leaves it empty rather than showing the
   * previous listing. The directory must be both readable and writable.
   */
  final void refreshSampleTable() {
    prepareTableModel.setDataVector(new Object[][]{}, PrepareTable.COLUMN_NAMES);
    var inputDirStr = directoryTextField.getText();
    if (! PathUtils.isValidReadableAndWritableDirectory(inputDirStr)) {
      return;
    }

    // FASTQ files whose path contains a space are dropped, so a directory made only of such files
    // shows an empty table.
    var fastqs = FastqFileUtils.listFastqFiles(Path.of(inputDirStr)).stream().filter(p -> ! StringUtils.contains(p.toString(), " ")).collect(Collectors.toList());
    if (fastqs.isEmpty()) {
      prepareTableModel.setDataVector(new Object[][]{}, PrepareTable.COLUMN_NAMES);
    } else {
      showFastqGroups(fastqs);
    }
  }

  private void showInvalidPathWarning(String path) {
    // The path is wrapped at 80 - 5*5 = 55 columns. The final true breaks long words, so a path
    // with no separators still wraps.
    var message = String.format("The selected path is not acceptable because it contains\na space character in the path.\n\n%s", WordUtils.wrap(path, WIDE_WRAP_WIDTH - STRUT_WIDTH * 5, "\n", true));
    JOptionPane.showMessageDialog(this, message, null, JOptionPane.ERROR_MESSAGE);
  }

  final void deleteWorkingDirectory() {
    // Deletion runs synchronously on the calling thread. retry(5) resubscribes the lambda on
    // IOException, giving up to six attempts in all. The success and failure callbacks both read
    // workingDirectory, so it must still point at the directory to delete when they run.
    Completable.create((CompletableEmitter emitter) -> {
      try {
        FileUtils.deleteDirectory(workingDirectory.toFile());
        emitter.onComplete();
      } catch (IOException e) {
        emitter.onError(e);
      }
    }).retry(5).subscribe(() -> logger.info(String.format("Working directory has been deleted successfully: %s", workingDirectory)), e -> {
      // The message is wrapped at NARROW_WRAP_WIDTH for the dialog. The log record joins the lines
      // back into one, because the wrap inserts line breaks into the path itself.
      var message = WordUtils.wrap(String.format("Failed to delete directory:\n %s", workingDirectory), NARROW_WRAP_WIDTH, "\n", true);
      logger.log(Level.WARNING, String.join("", message.split("\n")), e);
      JOptionPane.showMessageDialog(this, message, null, JOptionPane.WARNING_MESSAGE);
    });
  }

  /**
   * A fresh PipelineWorker is built each time from the current taskDeque, so taskDeque must be
   * filled before this call. The painter thread is created here and released in stopWorker.
   * Calling this twice without stopWorker would leak the first scheduler.
   */
  final void startWorker() {
    worker = new PipelineWorker(this, taskDeque);
    worker.execute();
    periodicalTablePainter = Executors.newScheduledThreadPool(1);
    // This repaints the process table once a second with no initial delay, so progress drawn from
    // shared state appears even when the model fires no events. invokeAndWait runs the repaint on
    // the Swing thread. Interrupts and errors are swallowed so one failed tick does not cancel the
    // schedule, since scheduleAtFixedRate stops repeating after an uncaught exception.
    periodicalTablePainter.scheduleAtFixedRate(() -> {
      try {
        SwingUtilities.invokeAndWait(() -> {
          if (processTable.isShowing()) {
            processTable.repaint();
          }
        });
      } catch (InterruptedException | InvocationTargetException e) {/* do nothing */}
    }, 0, 1, TimeUnit.SECONDS);
  }

  /**
   * This is safe to call repeatedly or with no worker. cancel(true) interrupts a running worker.
   * The field is cleared in every case, so a later isDisposable or dispose call sees no worker.
   * shutdown lets a tick that is already running finish but starts no new ones.
   */
  final void stopWorker() {
    if (Objects.nonNull(worker) && !worker.isDone()) {
      worker.cancel(true);
    }
    worker = null;
    if (Objects.nonNull(periodicalTablePainter)) {
      periodicalTablePainter.shutdown();
      periodicalTablePainter = null;
    }
  }

  private Path indexPathFor(Path path) {
    var filename = path.getFileName().toString();
    String extension;
    // Maps a VCF path to the index file stored beside it: bgzipped ".vcf.gz" takes a ".tbi"
    // suffix, plain ".vcf" takes ".idx". For example "dbsnp.vcf.gz" gives "dbsnp.vcf.gz.tbi" and
    // "dbsnp.vcf" gives "dbsnp.vcf.idx". The ".vcf.gz" test must come first, and any other
    // extension throws IllegalArgumentException, so callers must pass a path that has already
    // passed the VCF extension check.
    if (filename.endsWith(".vcf.gz")) {
      extension = ".tbi";
    } else if (filename.endsWith(".vcf")) {
      extension = ".idx";
    } else {
      throw new IllegalArgumentException(String.format("Invalid extension: %s", path));
    }
    return Path.of(String.format("%s%s", path.toString(), extension));
  }

  private String gzippedVcfName(Path path) {
    var filename = path.getFileName().toString();
    // Returns only the file name, never a full path. A ".vcf.gz" name is kept as is and ".vcf"
    // gets ".gz" appended, so "known.vcf" becomes "known.vcf.gz". Any other extension throws
    // IllegalArgumentException.
    if (filename.endsWith(".vcf.gz")) {
      return filename;
    } else if (filename.endsWith(".vcf")) {
      return String.format("%s.gz", filename);
    } else {
      throw new IllegalArgumentException(String.format("Invalid extension: %s", path));
    }
  }

  final Path baiPathFor(Path bamPath) {
    // Only a trailing ".bam" is swapped, because the regex is anchored with "$": "/out/s1.bam"
    // becomes "/out/s1.bai". A path that does not end in ".bam" comes back unchanged, so the
    // result can equal the input path.
    return Path.of(bamPath.toString().replaceAll("\\.bam$", ".bai"));
  }

  /**
   * Each message is trimmed for the on-screen log but written untrimmed to the Java logger and to
   * run.log. The caret is moved to the end so the view follows new output.
   */
  private void appendLog(List<String> messages) {
    for (String message : messages) {
      logTextArea.append(message.trim());
      logTextArea.append("\n");
      logger.info(message);
    }
    logTextArea.setCaretPosition(logTextArea.getDocument().getLength());
    Path file = Paths.get(workingDirectory.toString(), RUN_LOG_FILE_NAME);
    // The file is appended only while the working directory exists. Messages logged after it has
    // been deleted, or before it is created, go to the screen and logger only. A write failure is
    // logged as a warning and does not stop the caller.
    if (Files.exists(file.getParent())) {
      try (BufferedWriter writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
        for (String message : messages) {
          writer.write(message);
          writer.newLine();
        }
      } catch (IOException e) {
        logger.log(Level.WARNING, String.format("Failed to append to %s", file), e);
      }
    }
  }
}
