/*
 * Builds the Swing panel that collects the reference files (a HISAT2 index, a GTF/GFF file, a
 * dbSNP VCF and up to two optional known-indels VCFs), a read type and a folder of FASTQ files,
 * then runs a FASTQ-to-VCF task pipeline and shows its progress. Choosing or dropping a folder
 * groups its FASTQs into samples in the prepare table. InputHistoryWorker then scans earlier trial
 * folders and blocks samples whose unchanged FASTQs once failed validation, and Run is enabled
 * only while canStartRun passes. PipelineWorker takes tasks from a shared deque one at a time and
 * reports log lines and per-sample status to the process table. Pause, Stop, Close and errors all
 * go through requestStop, which hands off to StopWorker to wait for the running attempt, record
 * the stop, and then resume, reset, close or schedule an automatic retry; generation and epoch
 * counters let late workers and timers see that they have been superseded.
 */
package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import htsjdk.samtools.util.Log;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import jp.elvera.framework.model.Disposable;
import jp.elvera.framework.rnaseq.FastqFileUtils;
import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.pipeline.PipelinePrepareTable;
import jp.elvera.framework.rnaseq.pipeline.PipelineRunLog;
import jp.elvera.framework.rnaseq.status.AbstractStatus;
import jp.elvera.framework.rnaseq.status.AlignmentStatus;
import jp.elvera.framework.rnaseq.status.PreAlignmentStatus;
import jp.elvera.framework.rnaseq.status.State;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.framework.rnaseq.ui.ChooseFileAction;
import jp.elvera.framework.rnaseq.ui.PrepareTable;
import jp.elvera.framework.rnaseq.ui.ProcessTable;
import jp.elvera.framework.rnaseq.ui.ReadableFileFileFilter;
import jp.elvera.framework.rnaseq.ui.ReadableFileInputVerifier;
import jp.elvera.framework.rnaseq.ui.ReadableFileTransferHandler;
import jp.elvera.framework.rnaseq.ui.ResetCaretPositionFocusListener;
import jp.elvera.framework.rnaseq.ui.StreamTextArea;
import jp.elvera.framework.ui.AbstractFileTransferHandler;
import jp.elvera.framework.ui.AdvancedFileChooser;
import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.framework.ui.PlaceholderTextField;
import jp.elvera.framework.ui.YappyTextField;
import jp.elvera.variationplugins.ui.status.ProgressCountStatus;
import jp.elvera.variationplugins.vcfpipeline.rnaseq.FastqToVcfRnaSeqPreference;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.WordUtils;

/**
 * Holds both the input form and the running pipeline's state. The nested workers read its fields
 * from background threads and apply their visible changes through their done methods or
 * invokeLater.
 */
public class FastqToVcfRnaSeqPanel extends JPanel implements Disposable {
    /**
     * Shared by the nested workers for warnings about unreadable history, failed stops and retries
     * that could not be scheduled, and by appendLogLines to echo each pipeline log line.
     */
    static final Logger logger = Logger.getLogger(FastqToVcfRnaSeqPanel.class.getName());
    /**
     * Column 0 holds the sample name and columns 1 to 3 hold status objects for reads, alignment
     * and variants. markInvalidSamples, showRunning, showResult and StopWorker address these
     * columns by index, so reordering the names means updating those numbers too.
     */
    static final String[] processColumnNames = {"Sample", "Filter-passing Reads", "% Alignment Rate", "Filter-passing Variants"};
    private static final String runLogFileName = "run.log";
    private static final String summaryFileName = "summary.txt";
    private static final String versionsFileName = "versions.log";
    private static final int textFieldColumns = 40;
    private static final int logTextColumns = 80;
    /**
     * Trial folders inside the FASTQ folder are recognized by this name followed by a dot, and
     * InputHistoryWorker reads state.json only from such folders.
     */
    private static final String pipelineName = "fastq-to-vcf";
    private static final String scatterStageName = "scatter";
    final YappyTextField hisat2IndexPathTextField;
    final YappyTextField gtfPathTextField;
    final YappyTextField dbSnpVcfPathTextField;
    final PlaceholderTextField knownSitesVcfPath1TextField;
    final PlaceholderTextField knownSitesVcfPath2TextField;
    final JRadioButton singleEndButton;
    final JRadioButton pairedEndButton;
    final YappyTextField directoryTextField;
    final JPanel samplesPanel;
    final PipelinePrepareTable prepareTable;
    /**
     * Holds a single space rather than an empty string when there is nothing to show, so the label
     * keeps a line's height.
     */
    final JLabel inputHistoryMessage = new JLabel(" ");
    /**
     * Bumped by every load, refresh, new history check and dispose. An InputHistoryWorker keeps
     * the value it started with, and its done method discards the result when the two differ.
     */
    long inputHistoryGeneration;
    /**
     * True from the start of a history check until its worker finishes for the current generation;
     * canStartRun refuses to enable Run while it is set.
     */
    boolean checkingInputHistory;
    /**
     * Kept so that a new check or a folder refresh can cancel the previous scan before starting
     * another.
     */
    private SwingWorker<?, ?> inputHistoryWorker;
    /**
     * Maps each sample name to its invalid-input reason, in insertion order. markInvalidSamples
     * merges the session's reasons into it, and PipelineWorker.done passes it to the recorder when
     * a run completes.
     */
    final Map<String, String> runInvalidReasons = new LinkedHashMap<>();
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
    /**
     * When not null, dispose restores this stream as htsjdk's global log stream and then clears
     * it, so it is restored only once.
     */
    PrintStream originalStream;
    /**
     * Pending tasks of the current run. PipelineWorker removes a task only after it succeeds, so
     * after a stop the head is the task that was interrupted or failed. resetToIdle clears the
     * field.
     */
    Deque<PublishableTask> taskDeque;
    /**
     * Step total used for progress when there is no vcfSession to supply planned steps.
     */
    int taskCount;
    Path workingDirectory;
    /**
     * Optional recorder of attempts, stop events and log lines for the run.
     */
    PipelineRunRecorder vcfRecording;
    /**
     * Optional session that supplies the plan, result routing, cleanup and checkpoint. When it is
     * null, the worker runs plain attempts and counts progress against taskCount.
     */
    VcfTrialQueue vcfSession;
    /**
     * Tracks the run's lifecycle and a generation number per run. requestStop, StopWorker and
     * PipelineWorker.done compare generations, so a late callback from an earlier run cannot
     * change the current one.
     */
    final RunLifecycle executionGate = new RunLifecycle();
    /**
     * Set while a StopWorker is outstanding, so repeated Stop, Pause or Close requests do not
     * start a second one; StopWorker.done clears it.
     */
    boolean interruptionInFlight;
    /**
     * Tells the next PipelineWorker that it resumes a stopped run and must first requeue the
     * interrupted head task; doInBackground clears it.
     */
    boolean resumedWorkerPending;
    /**
     * Passed to RetryAttempt.create when an error stop prepares a retry, and cancelled by
     * cancelAutomaticRetry.
     */
    RetryFacade retryPolicy;
    private Timer automaticRetryTimer;
    /**
     * The retry that is counting down. While it is set, dispose and isDisposable turn a close into
     * a CLOSE stop instead of closing at once.
     */
    RetryAttempt automaticRetry;
    /**
     * Bumped by cancelAutomaticRetry. StopWorker and the retry timer capture this value and give
     * up if it has changed, so a Pause or Stop after an error also cancels a retry that is still
     * being prepared.
     */
    long retryEpoch;

    /**
     * Worker of the current run. requestStop reads it to interrupt the run, and releaseWorker
     * clears it once the worker is done.
     */
    PipelineWorker worker;
    /**
     * Single-thread scheduler that repaints the process table once a second while a worker runs.
     * showRunning changes status objects in place without firing model events, so the table would
     * otherwise not redraw them.
     */
    private ScheduledExecutorService periodicalTablePainter;
    /**
     * Builds every component, lays them out with SpringLayout, and only then attaches the
     * listeners that re-evaluate Run. canStartRun reads every field, so those listeners must not
     * fire before all fields exist.
     */
    public FastqToVcfRnaSeqPanel(FastqToVcfRnaSeqPreference preference) {
        this.preference = preference;
        setLayout(new BorderLayout());

        JPanel panel = new JPanel();
        add(panel, BorderLayout.CENTER);

        // A single listener instance is shared by all path fields.
        ResetCaretPositionFocusListener resetCaretPositionFocusListener = new ResetCaretPositionFocusListener();

        // Collects the action buttons whose widths are made equal near the end of the constructor.
        List<JButton> buttons = new ArrayList<>();

        JLabel hisat2IndexPathLabel = new JLabel("HISAT2 Index");
        hisat2IndexPathTextField = new YappyTextField();
        hisat2IndexPathTextField.addFocusListener(resetCaretPositionFocusListener);
        // Each reference field gets the same three parts: an input verifier that also re-evaluates
        // Run, a drop handler that refuses paths with a space, and a Browse action. The initial
        // text comes from the saved preference.
        hisat2IndexPathTextField.setInputVerifier(new FileInputVerifier(this, hisat2IndexPathTextField, "HISAT2 index", ".ht2"));
        hisat2IndexPathTextField.setTransferHandler(new PathTransferHandler(this, hisat2IndexPathTextField, ".ht2"));
        hisat2IndexPathTextField.setText(preference.getHisat2Index());
        // Only files ending in .ht2 are offered; canStartRun checks the same extension.
        chooseHisat2IndexAction = new ReferenceFileChooseAction(this, hisat2IndexPathTextField, new ReadableFileFileFilter("HISAT2 Index File", new String[]{".ht2"}));
        JButton chooseHisat2IndexButton = new JButton(chooseHisat2IndexAction);

        JLabel gtfPathLabel = new JLabel("GTF/GFF File");
        gtfPathTextField = new YappyTextField();
        gtfPathTextField.addFocusListener(resetCaretPositionFocusListener);
        gtfPathTextField.setInputVerifier(new FileInputVerifier(this, gtfPathTextField, "GTF/GFF3", FastqToVcfRnaSeqPreference.GTF_EXTENSIONS));
        gtfPathTextField.setTransferHandler(new PathTransferHandler(this, gtfPathTextField, FastqToVcfRnaSeqPreference.GTF_EXTENSIONS));
        gtfPathTextField.setText(preference.getGtf());
        chooseGtfAction = new ReferenceFileChooseAction(this, gtfPathTextField, new ReadableFileFileFilter("GTF File", FastqToVcfRnaSeqPreference.GTF_EXTENSIONS));
        JButton chooseGtfButton = new JButton(chooseGtfAction);

        JLabel dbSnpVcfPathLabel = new JLabel("dbSNP VCF File");
        dbSnpVcfPathTextField = new YappyTextField();
        dbSnpVcfPathTextField.addFocusListener(resetCaretPositionFocusListener);
        dbSnpVcfPathTextField.setInputVerifier(new FileInputVerifier(this, dbSnpVcfPathTextField, "dbSNP VCF", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
        dbSnpVcfPathTextField.setTransferHandler(new PathTransferHandler(this, dbSnpVcfPathTextField, FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
        dbSnpVcfPathTextField.setText(preference.getDbSnpVcf());
        chooseDbSnpVcfAction = new ReferenceFileChooseAction(this, dbSnpVcfPathTextField, new ReadableFileFileFilter("dbSNP VCF File", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
        JButton chooseDbSnpVcfButton = new JButton(chooseDbSnpVcfAction);

        JLabel knownSitesVcfPathLabel = new JLabel("Known Indels VCF File");
        ReadableFileFileFilter knownSitesFilter = new ReadableFileFileFilter("Known Indels VCF Files", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS);
        // Both known-indels fields are optional. The placeholder is shown while a field is empty,
        // and canStartRun skips an empty field.
        knownSitesVcfPath1TextField = new PlaceholderTextField("Optional.");
        knownSitesVcfPath1TextField.addFocusListener(resetCaretPositionFocusListener);
        knownSitesVcfPath1TextField.setInputVerifier(new FileInputVerifier(this, knownSitesVcfPath1TextField, "known indels VCF", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
        knownSitesVcfPath1TextField.setTransferHandler(new PathTransferHandler(this, knownSitesVcfPath1TextField, FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
        knownSitesVcfPath1TextField.setText(preference.getKnownSitesVcf1());
        chooseKnownSitesVcf1Action = new ReferenceFileChooseAction(this, knownSitesVcfPath1TextField, knownSitesFilter);
        JButton chooseKnownSitesVcf1Button = new JButton(chooseKnownSitesVcf1Action);
        knownSitesVcfPath2TextField = new PlaceholderTextField("Optional.");
        knownSitesVcfPath2TextField.addFocusListener(resetCaretPositionFocusListener);
        knownSitesVcfPath2TextField.setInputVerifier(new FileInputVerifier(this, knownSitesVcfPath2TextField, "Known sites VCF", FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
        knownSitesVcfPath2TextField.setTransferHandler(new PathTransferHandler(this, knownSitesVcfPath2TextField, FastqToVcfRnaSeqPreference.VCF_EXTENSIONS));
        knownSitesVcfPath2TextField.setText(preference.getKnownSitesVcf2());
        chooseKnownSitesVcf2Action = new ReferenceFileChooseAction(this, knownSitesVcfPath2TextField, knownSitesFilter);
        JButton chooseKnownSitesVcf2Button = new JButton(chooseKnownSitesVcf2Action);

        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

        JLabel readTypeLabel = new JLabel("Read Type");
        // The group keeps the two read types exclusive, with single end selected at start. Only
        // the single-end button gets the regrouping listener; this is enough because its state
        // changes whenever the selection moves.
        ButtonGroup readTypeGroup = new ButtonGroup();
        singleEndButton = new JRadioButton("Single End", true);
        readTypeGroup.add(singleEndButton);
        pairedEndButton = new JRadioButton("Paired End", false);
        readTypeGroup.add(pairedEndButton);

        JLabel inputFastqsLabel = new JLabel("Input FASTQs");
        // Typed text takes effect when focus leaves the field, through DirectoryInputVerifier;
        // choosing or dropping a folder loads the samples at once.
        directoryTextField = new PlaceholderTextField("Set the directory that contains FASTQ files to process. You can drop it here.");
        directoryTextField.addFocusListener(resetCaretPositionFocusListener);
        directoryTextField.setInputVerifier(new DirectoryInputVerifier(this, directoryTextField));
        directoryTextField.setTransferHandler(new DirectoryDropTransferHandler(this, directoryTextField));
        chooseDirectoryAction = new ChooseDirectoryAction(this);
        JButton chooseDirectoryButton = new JButton(chooseDirectoryAction);

        JLabel samplesLabel = new JLabel("Samples");
        samplesPanel = new JPanel(new CardLayout()); // It contains two JPanels for prepare/process.
        // The fixed preferred size gives the card area room for either card.
        samplesPanel.setPreferredSize(new Dimension(960, 540));

        JPanel preparePanel = new JPanel(new BorderLayout()); // This fills samplesPanel in PREPARE.
        samplesPanel.add("PREPARE", preparePanel);
        // The prepare table starts empty, and rows appear only after a folder is loaded.
        prepareTableModel = PrepareTable.createEmptyModel();
        prepareTable = new PipelinePrepareTable(prepareTableModel);
        preparePanel.add(inputHistoryMessage, BorderLayout.NORTH);
        // Selecting a blocked row shows why it cannot be retried. Selecting a row that is not
        // blocked leaves the current message as it is.
        prepareTable.getSelectionModel().addListSelectionListener(e -> {
            int viewRow = prepareTable.getSelectedRow();
            if (viewRow >= 0) {
                String reason = prepareTable.reason(prepareTable.convertRowIndexToModel(viewRow));
                if (reason != null) inputHistoryMessage.setText("Cannot retry: " + reason);
            }
        });
        // The table and its scroll pane share one drop handler, so a drop on either of them loads
        // the files.
        JScrollPane prepareTableScrollPane = new JScrollPane(prepareTable);
        preparePanel.add(prepareTableScrollPane, BorderLayout.CENTER);
        prepareTableScrollPane.setPreferredSize(new Dimension(960, 240));
        FastqDropTransferHandler dropTransferHandler = new FastqDropTransferHandler(this);
        prepareTable.setTransferHandler(dropTransferHandler);
        prepareTableScrollPane.setTransferHandler(dropTransferHandler);

        SpringLayout runPanelLayout = new SpringLayout();
        JPanel runPanel = new JPanel(runPanelLayout);
        preparePanel.add(runPanel, BorderLayout.SOUTH);
        // Windows and other systems get different insets; outside Windows the negative right inset
        // pushes the button slightly past the panel's right edge.
        if (SystemUtils.IS_OS_WINDOWS) {
            runPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        } else {
            runPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, -4));
        }
        runAction = new RunAction(this);
        // Run starts disabled. The table-model, preference and field listeners enable it only when
        // canStartRun passes.
        runAction.setEnabled(false);
        JButton runButton = new JButton(runAction);
        runPanel.add(runButton);
        buttons.add(runButton);
        runPanelLayout.putConstraint(SpringLayout.NORTH, runButton, 0, SpringLayout.NORTH, runPanel);
        runPanelLayout.putConstraint(SpringLayout.EAST, runButton, 0, SpringLayout.EAST, runPanel);
        // Fixes the panel's height at the button's height plus the border insets, so the south
        // slot is exactly one button tall. The width of 100 matters little, because BorderLayout
        // stretches a south component across the panel.
        runPanel.setPreferredSize(new Dimension(100, runButton.getPreferredSize().height + runPanel.getInsets().top + runPanel.getInsets().bottom));

        JPanel processPanel = new JPanel(new BorderLayout()); // This fills samplesPanel in PROCESS.
        samplesPanel.add("PROCESS", processPanel);
        // Uses the same column names as processColumnNames; ColumnClassTableModel is also given
        // the panel.
        processTableModel = new ColumnClassTableModel(this, new Object[][]{}, processColumnNames);
        processTable = new ProcessTable(processTableModel);
        JScrollPane processTableScrollPane = new JScrollPane(processTable);
        processPanel.add(processTableScrollPane, BorderLayout.NORTH);
        processTableScrollPane.setPreferredSize(new Dimension(960, 140));

        JPanel processPanelCenter = new JPanel(new BorderLayout());
        processPanel.add(processPanelCenter, BorderLayout.CENTER);
        JPanel progressPanel = new JPanel();
        processPanelCenter.add(progressPanel, BorderLayout.NORTH);
        if (SystemUtils.IS_OS_WINDOWS) {
            progressPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        } else {
            progressPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        }
        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
        // Painted text lets requestStop, the retry timer and StopWorker show messages in the bar;
        // StopWorker's setString(null) brings back the percentage.
        progressBar = new JProgressBar();
        progressPanel.add(progressBar);
        progressBar.setStringPainted(true);
        progressPanel.add(Box.createHorizontalStrut(5));
        stopButton = new JButton(new StopAction(this));
        progressPanel.add(stopButton);
        buttons.add(stopButton);
        if (SystemUtils.IS_OS_WINDOWS) {
            progressPanel.add(Box.createHorizontalStrut(5));
        }
        // Starts with a Resume action. resetToIdle and scheduleAutomaticRetry swap in a
        // PauseAction, and StopWorker.offerResume puts Resume back.
        pauseOrResumeButton = new JButton(new ResumeAction(this));
        progressPanel.add(pauseOrResumeButton);
        buttons.add(pauseOrResumeButton);
        openOutputFolderButton = new JButton(new OpenOutputFolderAction(this));
        progressPanel.add(openOutputFolderButton);
        // Hidden until a run completes; PipelineWorker.done shows it.
        openOutputFolderButton.setVisible(false);
        // Worker output reaches this area only through appendLogLines.
        logTextArea = new StreamTextArea(12, 50);
        JScrollPane logScrollPane = new JScrollPane(logTextArea);
        processPanelCenter.add(logScrollPane, BorderLayout.CENTER);
        logScrollPane.setMinimumSize(new Dimension(1, 420));
        logTextArea.setBackground(processPanelCenter.getBackground());
        logTextArea.setEditable(false);
        // Monospaced, and one point smaller than the area's default font.
        logTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, logTextArea.getFont().getSize() - 1));
        logTextArea.setLineWrap(true);
        logScrollPane.setBorder(BorderFactory.createEmptyBorder());

        SpringLayout panelLayout = new SpringLayout();
        panel.setLayout(panelLayout);
        // Labels are right-aligned to knownSitesVcfPathLabel, the only label anchored to the
        // panel's west edge. Every text field copies the horizontal extent of
        // knownSitesVcfPath1TextField, which sits between that label and its button. Every Browse
        // button copies chooseDirectoryButton's west and east edges, and that button is anchored
        // to the panel's east edge.
        panelLayout.putConstraint(SpringLayout.BASELINE, hisat2IndexPathLabel, 0, SpringLayout.BASELINE, chooseHisat2IndexButton);
        panelLayout.putConstraint(SpringLayout.EAST, hisat2IndexPathLabel, 0, SpringLayout.EAST, knownSitesVcfPathLabel);
        panelLayout.putConstraint(SpringLayout.BASELINE, hisat2IndexPathTextField, 0, SpringLayout.BASELINE, chooseHisat2IndexButton);
        panelLayout.putConstraint(SpringLayout.WEST, hisat2IndexPathTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
        panelLayout.putConstraint(SpringLayout.EAST, hisat2IndexPathTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
        panelLayout.putConstraint(SpringLayout.NORTH, chooseHisat2IndexButton, 10, SpringLayout.NORTH, panel);
        panelLayout.putConstraint(SpringLayout.WEST, chooseHisat2IndexButton, 0, SpringLayout.WEST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.EAST, chooseHisat2IndexButton, 0, SpringLayout.EAST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.BASELINE, gtfPathLabel, 0, SpringLayout.BASELINE, chooseGtfButton);
        panelLayout.putConstraint(SpringLayout.EAST, gtfPathLabel, 0, SpringLayout.EAST, knownSitesVcfPathLabel);
        panelLayout.putConstraint(SpringLayout.BASELINE, gtfPathTextField, 0, SpringLayout.BASELINE, chooseGtfButton);
        panelLayout.putConstraint(SpringLayout.WEST, gtfPathTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
        panelLayout.putConstraint(SpringLayout.EAST, gtfPathTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
        // On Windows each row sits 5 pixels below the one above; on other systems the rows touch.
        if (SystemUtils.IS_OS_WINDOWS) {
            panelLayout.putConstraint(SpringLayout.NORTH, chooseGtfButton, 5, SpringLayout.SOUTH, chooseHisat2IndexButton);
        } else {
            panelLayout.putConstraint(SpringLayout.NORTH, chooseGtfButton, 0, SpringLayout.SOUTH, chooseHisat2IndexButton);
        }
        panelLayout.putConstraint(SpringLayout.WEST, chooseGtfButton, 0, SpringLayout.WEST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.EAST, chooseGtfButton, 0, SpringLayout.EAST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.BASELINE, dbSnpVcfPathLabel, 0, SpringLayout.BASELINE, chooseDbSnpVcfButton);
        panelLayout.putConstraint(SpringLayout.EAST, dbSnpVcfPathLabel, 0, SpringLayout.EAST, knownSitesVcfPathLabel);
        panelLayout.putConstraint(SpringLayout.BASELINE, dbSnpVcfPathTextField, 0, SpringLayout.BASELINE, chooseDbSnpVcfButton);
        panelLayout.putConstraint(SpringLayout.WEST, dbSnpVcfPathTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
        panelLayout.putConstraint(SpringLayout.EAST, dbSnpVcfPathTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
        if (SystemUtils.IS_OS_WINDOWS) {
            panelLayout.putConstraint(SpringLayout.NORTH, chooseDbSnpVcfButton, 5, SpringLayout.SOUTH, chooseGtfButton);
        } else {
            panelLayout.putConstraint(SpringLayout.NORTH, chooseDbSnpVcfButton, 0, SpringLayout.SOUTH, chooseGtfButton);
        }
        panelLayout.putConstraint(SpringLayout.WEST, chooseDbSnpVcfButton, 0, SpringLayout.WEST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.EAST, chooseDbSnpVcfButton, 0, SpringLayout.EAST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.BASELINE, knownSitesVcfPathLabel, 0, SpringLayout.BASELINE, chooseKnownSitesVcf1Button);
        panelLayout.putConstraint(SpringLayout.WEST, knownSitesVcfPathLabel, 14, SpringLayout.WEST, panel);
        panelLayout.putConstraint(SpringLayout.BASELINE, knownSitesVcfPath1TextField, 0, SpringLayout.BASELINE, chooseKnownSitesVcf1Button);
        panelLayout.putConstraint(SpringLayout.WEST, knownSitesVcfPath1TextField, 10, SpringLayout.EAST, knownSitesVcfPathLabel);
        if (SystemUtils.IS_OS_WINDOWS) {
            panelLayout.putConstraint(SpringLayout.EAST, knownSitesVcfPath1TextField, -5, SpringLayout.WEST, chooseKnownSitesVcf1Button);
            panelLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf1Button, 5, SpringLayout.SOUTH, chooseDbSnpVcfButton);
        } else {
            panelLayout.putConstraint(SpringLayout.EAST, knownSitesVcfPath1TextField, 0, SpringLayout.WEST, chooseKnownSitesVcf1Button);
            panelLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf1Button, 0, SpringLayout.SOUTH, chooseDbSnpVcfButton);
        }
        panelLayout.putConstraint(SpringLayout.WEST, chooseKnownSitesVcf1Button, 0, SpringLayout.WEST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.EAST, chooseKnownSitesVcf1Button, 0, SpringLayout.EAST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.BASELINE, knownSitesVcfPath2TextField, 0, SpringLayout.BASELINE, chooseKnownSitesVcf2Button);
        panelLayout.putConstraint(SpringLayout.WEST, knownSitesVcfPath2TextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
        panelLayout.putConstraint(SpringLayout.EAST, knownSitesVcfPath2TextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
        if (SystemUtils.IS_OS_WINDOWS) {
            panelLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf2Button, 0, SpringLayout.SOUTH, chooseKnownSitesVcf1Button);
        } else {
            // Outside Windows the second known-indels row overlaps the first by 6 pixels, which
            // draws the pair closer together.
            panelLayout.putConstraint(SpringLayout.NORTH, chooseKnownSitesVcf2Button, -6, SpringLayout.SOUTH, chooseKnownSitesVcf1Button);
        }
        panelLayout.putConstraint(SpringLayout.WEST, chooseKnownSitesVcf2Button, 0, SpringLayout.WEST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.EAST, chooseKnownSitesVcf2Button, 0, SpringLayout.EAST, chooseDirectoryButton);
        if (SystemUtils.IS_OS_WINDOWS) {
            panelLayout.putConstraint(SpringLayout.NORTH, separator, 5, SpringLayout.SOUTH, chooseKnownSitesVcf2Button);
        } else {
            panelLayout.putConstraint(SpringLayout.NORTH, separator, 0, SpringLayout.SOUTH, chooseKnownSitesVcf2Button);
        }
        panelLayout.putConstraint(SpringLayout.WEST, separator, 0, SpringLayout.WEST, knownSitesVcfPathLabel);
        panelLayout.putConstraint(SpringLayout.EAST, separator, 0, SpringLayout.EAST, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.BASELINE, readTypeLabel, 0, SpringLayout.BASELINE, pairedEndButton);
        panelLayout.putConstraint(SpringLayout.EAST, readTypeLabel, 0, SpringLayout.EAST, knownSitesVcfPathLabel);
        panelLayout.putConstraint(SpringLayout.BASELINE, singleEndButton, 0, SpringLayout.BASELINE, pairedEndButton);
        panelLayout.putConstraint(SpringLayout.WEST, singleEndButton, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
        panelLayout.putConstraint(SpringLayout.NORTH, pairedEndButton, 0, SpringLayout.SOUTH, separator);
        panelLayout.putConstraint(SpringLayout.WEST, pairedEndButton, 10, SpringLayout.EAST, singleEndButton);
        panelLayout.putConstraint(SpringLayout.BASELINE, inputFastqsLabel, 0, SpringLayout.BASELINE, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.EAST, inputFastqsLabel, 0, SpringLayout.EAST, knownSitesVcfPathLabel);
        panelLayout.putConstraint(SpringLayout.BASELINE, directoryTextField, 0, SpringLayout.BASELINE, chooseDirectoryButton);
        panelLayout.putConstraint(SpringLayout.WEST, directoryTextField, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
        panelLayout.putConstraint(SpringLayout.EAST, directoryTextField, 0, SpringLayout.EAST, knownSitesVcfPath1TextField);
        // The directory row hangs below the read-type radios, which in turn hang below the
        // separator.
        panelLayout.putConstraint(SpringLayout.NORTH, chooseDirectoryButton, 0, SpringLayout.SOUTH, pairedEndButton);
        panelLayout.putConstraint(SpringLayout.EAST, chooseDirectoryButton, -4, SpringLayout.EAST, panel);
        if (SystemUtils.IS_OS_WINDOWS) {
            panelLayout.putConstraint(SpringLayout.NORTH, samplesLabel, 5, SpringLayout.SOUTH, chooseDirectoryButton);
        } else {
            panelLayout.putConstraint(SpringLayout.NORTH, samplesLabel, 0, SpringLayout.SOUTH, chooseDirectoryButton);
        }
        panelLayout.putConstraint(SpringLayout.EAST, samplesLabel, 0, SpringLayout.EAST, knownSitesVcfPathLabel);
        // The samples panel's top is aligned with its label and its bottom is tied to the panel's
        // bottom, so it takes all the remaining height.
        panelLayout.putConstraint(SpringLayout.NORTH, samplesPanel, 0, SpringLayout.NORTH, samplesLabel);
        if (SystemUtils.IS_OS_WINDOWS) {
            panelLayout.putConstraint(SpringLayout.WEST, samplesPanel, 0, SpringLayout.WEST, knownSitesVcfPath1TextField);
            panelLayout.putConstraint(SpringLayout.EAST, samplesPanel, -1, SpringLayout.EAST, chooseDirectoryButton);
        } else {
            panelLayout.putConstraint(SpringLayout.WEST, samplesPanel, 4, SpringLayout.WEST, knownSitesVcfPath1TextField);
            panelLayout.putConstraint(SpringLayout.EAST, samplesPanel, -4, SpringLayout.EAST, chooseDirectoryButton);
        }
        panelLayout.putConstraint(SpringLayout.SOUTH, samplesPanel, 0, SpringLayout.SOUTH, panel);

        panel.add(hisat2IndexPathLabel);
        panel.add(hisat2IndexPathTextField);
        panel.add(chooseHisat2IndexButton);
        panel.add(gtfPathLabel);
        panel.add(gtfPathTextField);
        panel.add(chooseGtfButton);
        panel.add(dbSnpVcfPathLabel);
        panel.add(dbSnpVcfPathTextField);
        panel.add(chooseDbSnpVcfButton);
        panel.add(knownSitesVcfPathLabel);
        panel.add(knownSitesVcfPath1TextField);
        panel.add(chooseKnownSitesVcf1Button);
        panel.add(knownSitesVcfPath2TextField);
        panel.add(chooseKnownSitesVcf2Button);
        panel.add(separator);
        panel.add(readTypeLabel);
        panel.add(singleEndButton);
        panel.add(pairedEndButton);
        panel.add(inputFastqsLabel);
        panel.add(directoryTextField);
        panel.add(chooseDirectoryButton);
        panel.add(samplesLabel);
        panel.add(samplesPanel);

        JPanel buttonsPanel = new JPanel();
        add(buttonsPanel, BorderLayout.SOUTH);
        if (SystemUtils.IS_OS_WINDOWS) {
            buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 6));
        } else {
            buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        // SettingsAction works on the same preference object whose property changes are copied
        // into the fields below.
        openPreferencesAction = new SettingsAction(preference);
        JButton preferencesButton = new JButton(openPreferencesAction);
        buttonsPanel.add(preferencesButton);
        buttons.add(preferencesButton);
        // The tutorial link is added only when an id is configured.
        var tutorialId = preference.getTutorialId();
        if (StringUtils.isNotEmpty(tutorialId))
            buttonsPanel.add(FrameworkComponentUtilities.createOpenTutorialLink(tutorialId));
        buttonsPanel.add(Box.createHorizontalGlue());
        JButton closeButton = new JButton(new CloseAction());
        buttonsPanel.add(closeButton);
        buttons.add(closeButton);
        // Every listed button gets the width of the widest one; heights stay as they were. For
        // each button that has an icon, the icon width plus the icon-text gap is added to its
        // preferred width before the maximum is taken. Example: preferred widths 80, 95 and 70
        // with no icons all become 95.
        buttons.stream().mapToInt(button -> {
            int width = button.getPreferredSize().width;
            Icon icon = button.getIcon();
            if (icon != null) {
                width += icon.getIconWidth() + button.getIconTextGap();
            }
            return width;
        }).max().ifPresent(maxWidth -> buttons.forEach(button -> button.setPreferredSize(new Dimension(maxWidth, button.getPreferredSize().height))));

        addAncestorListener(new DialogAncestorListener(this));
        // Changing the read type reloads the folder, so its FASTQs are regrouped as single or
        // paired.
        singleEndButton.addItemListener(new SingleEndItemListener(this));
        // Any change to the prepare table's model, such as ticking a sample, re-evaluates Run.
        prepareTableModel.addTableModelListener(e -> setRunEnabled(canStartRun()));
        // Keeps the fields in step with preference changes. Unknown property names change no
        // field, but Run is still re-evaluated after every change, because preference.isComplete
        // may have changed.
        preference.addPropertyChangeListener(e -> {
            switch (e.getPropertyName()) {
                case "fastqToVcfRnaSeq.hisat2Index" -> hisat2IndexPathTextField.setText((String) e.getNewValue());
                case "fastqToVcfRnaSeq.gtf" -> gtfPathTextField.setText((String) e.getNewValue());
                case "fastqToVcfRnaSeq.dbSnpVcf" -> dbSnpVcfPathTextField.setText((String) e.getNewValue());
                case "fastqToVcfRnaSeq.knownSitesVcf1" -> knownSitesVcfPath1TextField.setText((String) e.getNewValue());
                case "fastqToVcfRnaSeq.knownSitesVcf2" -> knownSitesVcfPath2TextField.setText((String) e.getNewValue());
                default -> {}
            }
            setRunEnabled(canStartRun());
        });
    }
    /**
     * Disposing while a run is active, an automatic retry is pending or the session still holds a
     * checkpoint writer becomes a CLOSE stop instead. StopWorker then disposes the window, or
     * calls this method again when there is no window. Otherwise the history generation is bumped
     * so that any pending history check discards its result, and the worker and the repaint
     * scheduler are released.
     */
    public void dispose() {
        if (executionGate.isActive() || automaticRetry != null || (vcfSession != null && vcfSession.hasCheckpointWriter())) {
            requestStop(StopKind.CLOSE, null);
            return;
        }
        inputHistoryGeneration++;
        if (inputHistoryWorker != null) inputHistoryWorker.cancel(true);
        // releaseWorker throws IllegalStateException if the worker has not finished.
        releaseWorker();
        if (originalStream != null) {
            Log.setGlobalPrintStream(originalStream);
            originalStream = null;
        }
    }

    /**
     * Returns false while a stop is already under way. While a run is active the user must
     * confirm: on OK a CLOSE stop is requested and false is returned, because StopWorker closes
     * the window itself; if the run ended while the dialog was open, true is returned instead.
     * With no run but a pending retry or an open checkpoint writer, a CLOSE stop is requested and
     * false returned; otherwise the panel may close.
     */
    public boolean isDisposable() {
        if (executionGate.isActive()) {
            if (executionGate.getState() == RunStatus.STOPPING) return false;
            if (JOptionPane.showConfirmDialog(this, "The pipeline process is still running.\nStop it and keep files for a later resume?", null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
                if (executionGate.isActive()) requestStop(StopKind.CLOSE, null);
                else return true;
            }
            return false;
        }
        if (automaticRetry != null || (vcfSession != null && vcfSession.hasCheckpointWriter())) requestStop(StopKind.CLOSE, null);
        else return true;
        return false;
    }

    final boolean canStartRun() {
        // Run stays disabled while the previous-input check is pending, because that check may
        // still block some samples, and while the preferences are incomplete.
        if (checkingInputHistory || !preference.isComplete()) return false;
        // Each required reference must name a readable file with one of its accepted extensions.
        if (!PathUtils.isValidReadableFile(hisat2IndexPathTextField.getText(), new String[]{".ht2"})) {
            return false;
        }
        if (!PathUtils.isValidReadableFile(gtfPathTextField.getText(), FastqToVcfRnaSeqPreference.GTF_EXTENSIONS)) {
            return false;
        }
        if (!PathUtils.isValidReadableFile(dbSnpVcfPathTextField.getText(), FastqToVcfRnaSeqPreference.VCF_EXTENSIONS)) {
            return false;
        }
        // An empty optional field passes; any text in it must name a valid, readable VCF.
        if (!StringUtils.isEmpty(knownSitesVcfPath1TextField.getText()) &&
            !PathUtils.isValidReadableFile(knownSitesVcfPath1TextField.getText(), FastqToVcfRnaSeqPreference.VCF_EXTENSIONS)) {
            return false;
        }
        if (!StringUtils.isEmpty(knownSitesVcfPath2TextField.getText()) &&
            !PathUtils.isValidReadableFile(knownSitesVcfPath2TextField.getText(), FastqToVcfRnaSeqPreference.VCF_EXTENSIONS)) {
            return false;
        }
        // Column 3 of the prepare table holds a Boolean selection flag. Run needs at least one
        // true flag, and the scan stops at the first one.
        boolean sampleSelected = false;
        for (int row = 0; row < prepareTable.getRowCount(); row++) {
            if ((Boolean) prepareTable.getValueAt(row, 3)) {
                sampleSelected = true;
                break;
            }
        }
        return sampleSelected;
    }

    private void setRunEnabled(boolean enabled) {
        runAction.setEnabled(enabled);
    }

    /**
     * Requires a non-empty list; the folder of the first path becomes the directory field's text.
     * Bumping the generation and clearing checkingInputHistory discards any history check in
     * flight before the table is replaced. Files are grouped into pairs when Paired End is
     * selected, and rows are then 30 pixels tall instead of 18. The new rows get their own history
     * check.
     */
    private void loadSamples(List<Path> fastqPaths) {
        inputHistoryGeneration++;
        checkingInputHistory = false;
        prepareTable.resetRestrictions();
        Path directory = fastqPaths.get(0).getParent();
        directoryTextField.setText(directory.toAbsolutePath().toString());
        // A caret at 0 shows the start of a long path.
        directoryTextField.setCaretPosition(0);
        prepareTableModel.setDataVector(
                PrepareTable.groupToTableData(
                        FastqFileUtils.groupFastqFiles(fastqPaths, !singleEndButton.isSelected())),
                PrepareTable.COLUMN_NAMES);
        if (singleEndButton.isSelected()) {
            prepareTable.setRowHeight(18);
        } else {
            prepareTable.setRowHeight(30);
        }
        prepareTable.requestFocus();
        checkInputHistory(directory);
    }

    /**
     * Starts a background scan for the samples now in the table; the table and Run stay disabled
     * until InputHistoryWorker.done runs for this generation. The sample map is built from the
     * model, not the view: column 0 gives the sample name and column 1 its array of FASTQ paths. A
     * previous scan is cancelled, and even if it had already finished, its done method sees the
     * newer generation and does nothing.
     */
    private void checkInputHistory(Path directory) {
        if (inputHistoryWorker != null) inputHistoryWorker.cancel(true);
        long generation = ++inputHistoryGeneration;
        checkingInputHistory = true;
        prepareTable.setEnabled(false);
        setRunEnabled(false);
        inputHistoryMessage.setText("Checking previous input errors...");
        Map<String, List<Path>> inputs = new LinkedHashMap<>();
        for (int row = 0; row < prepareTableModel.getRowCount(); row++) {
            inputs.put(Objects.toString(prepareTableModel.getValueAt(row, 0)),
                       Arrays.asList((Path[]) prepareTableModel.getValueAt(row, 1)));
        }
        inputHistoryWorker = new InputHistoryWorker(this, directory, inputs, generation);
        inputHistoryWorker.execute();
    }

    /**
     * Reasons from the session are merged into runInvalidReasons first, replacing any earlier
     * reason for the same sample. For each sample with a reason, the three status cells of its
     * process-table row become INVALID_INPUT, so those cells must hold AbstractStatus objects. Its
     * prepare-table row is also blocked with that reason, so it cannot be selected for the next
     * run. The message appears whenever at least one reason is known.
     */
    final void markInvalidSamples() {
        if (vcfSession != null) runInvalidReasons.putAll(vcfSession.reportReasons());
        for (var entry : runInvalidReasons.entrySet()) {
            String sample = entry.getKey();
            for (int row = 0; row < processTableModel.getRowCount(); row++) {
                if (sample.equals(Objects.toString(processTableModel.getValueAt(row, 0)))) {
                    for (int column = 1; column <= 3; column++) {
                        ((AbstractStatus) processTableModel.getValueAt(row, column)).setState(State.INVALID_INPUT);
                    }
                }
            }
            for (int row = 0; row < prepareTableModel.getRowCount(); row++) {
                if (sample.equals(Objects.toString(prepareTableModel.getValueAt(row, 0)))) {
                    prepareTable.block(row, entry.getValue());
                }
            }
        }
        if (!runInvalidReasons.isEmpty()) {
            inputHistoryMessage.setText("Invalid input: affected samples cannot be selected. "
                    + "Replace the FASTQ files and reselect this folder.");
        }
        processTable.repaint();
    }

    /**
     * Reloads the prepare table from the directory field. The table, its restrictions and the
     * message are cleared first, so a folder that is invalid, or not both readable and writable,
     * leaves an empty table. FASTQ files whose path contains a space are dropped here without a
     * message. A non-empty list goes through loadSamples, which also starts a new history check.
     */
    final void refreshSamplesFromFolder() {
        if (inputHistoryWorker != null) inputHistoryWorker.cancel(true);
        inputHistoryGeneration++;
        checkingInputHistory = false;
        prepareTable.resetRestrictions();
        inputHistoryMessage.setText(" ");
        prepareTableModel.setDataVector(new Object[][]{}, PrepareTable.COLUMN_NAMES);
        var directoryPath = directoryTextField.getText();
        if (!PathUtils.isValidReadableAndWritableDirectory(directoryPath)) return;
        var fastqPaths = FastqFileUtils.listFastqFiles(Path.of(directoryPath))
                .stream().filter(path -> !StringUtils.contains(path.toString(), " ")).collect(Collectors.toList());
        if (fastqPaths.isEmpty()) {
            prepareTableModel.setDataVector(new Object[][]{}, PrepareTable.COLUMN_NAMES);
        } else {
            loadSamples(fastqPaths);
        }
    }

    /**
     * Wraps the path at 55 columns, breaking long words, so that a long path fits in the dialog.
     */
    private void showUnacceptablePathMessage(String path) {
        JOptionPane.showMessageDialog(
                this,
                String.format("The selected path is not acceptable because it contains\n" +
                              "a space character in the path.\n\n%s",
                              WordUtils.wrap(path, 55, "\n", true)),
                null, JOptionPane.ERROR_MESSAGE);
    }

    /** Refuses a path with a space put into the field: shows why and puts back the previous text. */
    private boolean refusedSpacedPath(JTextComponent field, String previous) {
        // Returns false and leaves the field as it is when the text has no space; callers combine
        // the result with their import result.
        if (!StringUtils.contains(field.getText(), " ")) return false;
        showUnacceptablePathMessage(field.getText());
        field.setText(previous);
        return true;
    }

    /**
     * Returns the panel to the input form after a stopped run. Clearing taskDeque forgets the
     * run's pending tasks, and the shared button gets the Pause action back. All path fields,
     * choosers, read types and the preferences button are enabled again, and the log and process
     * table are cleared. With two cards, CardLayout.previous moves from PROCESS back to PREPARE.
     * The history check restarts so the table reflects state.json records written since the folder
     * was loaded.
     */
    final void resetToIdle() {
        taskDeque = null;

        pauseOrResumeButton.setAction(new PauseAction(this));
        hisat2IndexPathTextField.setEditable(true);
        chooseHisat2IndexAction.setEnabled(true);
        gtfPathTextField.setEditable(true);
        chooseGtfAction.setEnabled(true);
        dbSnpVcfPathTextField.setEditable(true);
        chooseDbSnpVcfAction.setEnabled(true);
        knownSitesVcfPath1TextField.setEditable(true);
        chooseKnownSitesVcf1Action.setEnabled(true);
        knownSitesVcfPath2TextField.setEditable(true);
        chooseKnownSitesVcf2Action.setEnabled(true);
        singleEndButton.setEnabled(true);
        pairedEndButton.setEnabled(true);
        directoryTextField.setEditable(true);
        chooseDirectoryAction.setEnabled(true);
        openPreferencesAction.setEnabled(true);
        logTextArea.setText("");
        processTableModel.setDataVector(new Object[][]{}, processColumnNames);
        ((CardLayout) samplesPanel.getLayout()).previous(samplesPanel);
        directoryTextField.requestFocus();
        checkInputHistory(Path.of(directoryTextField.getText()));
    }

    /**
     * Single entry point for Pause, Stop, Close and error stops. Every kind except ERROR cancels a
     * scheduled automatic retry first, because the StopWorker for an error may arm a retry itself.
     * The request is then ignored while another stop is in flight, or when the gate is neither
     * active nor halted. The gate generation and the retry epoch are captured now, so StopWorker
     * can later tell whether a new run started or the retry was cancelled.
     */
    final void requestStop(StopKind action, Throwable failure) {
        if (action != StopKind.ERROR) cancelAutomaticRetry();
        if (interruptionInFlight) return;
        if (!executionGate.isActive() && !executionGate.isHalted()) return;
        executionGate.requestStop(action);
        long generation = executionGate.getGeneration();
        long epoch = retryEpoch;
        PipelineWorker activeWorker = worker;
        interruptionInFlight = true;
        stopButton.setEnabled(false);
        pauseOrResumeButton.setEnabled(false);
        progressBar.setString("Stopping... waiting for processes and writers to finish.");
        // The worker is told in three ways: the flag ends its loop between tasks, cancelling the
        // attempt aborts the running task, and cancel(true) interrupts its thread. StopWorker then
        // waits for the attempt on a background thread, so the event thread stays free.
        if (activeWorker != null) {
            activeWorker.stopRequested = true;
            if (activeWorker.activeAttempt != null) activeWorker.activeAttempt.cancel();
            activeWorker.cancel(true);
        }
        new StopWorker(this, action, activeWorker, failure, generation, epoch).execute();
    }

    /**
     * Asks the question on the event thread while the calling thread waits for the answer. It must
     * therefore be called off the event thread, or it would wait on a task queued behind itself.
     * Delete is the default button, but closing the dialog counts as Keep, because only an
     * explicit Delete returns false. If the waiting thread is interrupted, the question is
     * cancelled or its dialog disposed, and the InterruptedException is rethrown through
     * SneakyThrows.
     */
    @SneakyThrows
    final boolean confirmKeepReferenceData() {
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicReference<JDialog> dialogReference = new AtomicReference<>();
        var question = new FutureTask<>(() -> {
            // Checked both before the dialog is built and again just before it is shown, so an
            // interruption in between still keeps the dialog from appearing.
            if (cancelled.get()) return true;
            Object[] options = {"Keep", "Delete"};
            var pane = new JOptionPane(
                    "Keep validated reference data for future samples?\n"
                    + "Keeping it can avoid rebuilding references when more samples are added.",
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                    null, options, options[1]);
            var dialog = pane.createDialog(this, "Reference data");
            dialogReference.set(dialog);
            try {
                if (cancelled.get()) return true;
                dialog.setVisible(true);
                return !"Delete".equals(pane.getValue());
            } finally {
                dialog.dispose();
            }
        });
        SwingUtilities.invokeLater(question);
        try {
            return question.get();
        } catch (InterruptedException interrupted) {
            cancelled.set(true);
            question.cancel(false);
            SwingUtilities.invokeLater(() -> {
                if (dialogReference.get() != null) dialogReference.get().dispose();
            });
            throw interrupted;
        }
    }

    /**
     * Invalidates any retry that is scheduled or being prepared. The epoch bump makes the timer,
     * and any StopWorker that captured the old epoch, give up. The timer is stopped, the pending
     * attempt is cancelled and dropped, and the retry policy is told to cancel too. Each step is
     * skipped when its object is null.
     */
    final void cancelAutomaticRetry() {
        retryEpoch++;
        if (automaticRetryTimer != null) {
            automaticRetryTimer.stop();
            automaticRetryTimer = null;
        }
        if (automaticRetry != null) {
            automaticRetry.cancelRetry();
            automaticRetry = null;
        }
        if (retryPolicy != null) retryPolicy.cancelRetry();
    }

    /**
     * Arms the countdown for an automatic retry after an error stop, and enables the Pause action
     * so the user can cancel it. A Swing timer ticks every 100 ms on the event thread. It stops
     * itself without retrying when the epoch or generation no longer match, the gate is no longer
     * halted, or the retry is no longer pending. claimRetry keeps a late tick from starting a
     * second retry.
     */
    final void scheduleAutomaticRetry(RetryAttempt retry, long completionGeneration,
                                      long completionEpoch) {
        automaticRetry = retry;
        pauseOrResumeButton.setAction(new PauseAction(this));
        pauseOrResumeButton.setEnabled(true);
        progressBar.setEnabled(true);
        automaticRetryTimer = new Timer(100, event -> {
            if (completionEpoch != retryEpoch
                || completionGeneration != executionGate.getGeneration()
                || !executionGate.isHalted() || !retry.isPending()) {
                ((Timer) event.getSource()).stop();
                return;
            }
            long remainingMillis = retry.remainingMillis();
            // The remaining time is rounded up to whole seconds: 4001 ms shows 5, 4000 shows 4,
            // and 1 shows 1, so the display reaches 0 only when the retry is due.
            progressBar.setString("Retrying automatically in "
                    + ((remainingMillis + 999) / 1000) + " seconds. Pause or Stop to cancel.");
            if (remainingMillis <= 0 && retry.claimRetry()) {
                ((Timer) event.getSource()).stop();
                automaticRetryTimer = null;
                pauseOrResumeButton.setEnabled(false);
                progressBar.setString("Preparing automatic retry; completed files are retained.");
                // The retry is prepared in the background by a RetryWorker, which is given the
                // epoch and generation so it can check them again.
                new RetryWorker(this, retry, completionEpoch, completionGeneration).execute();
            }
        });
        automaticRetryTimer.start();
        // This text is shown until the first tick, 100 ms later, replaces it with the computed
        // remaining time.
        progressBar.setString("Retrying automatically in 5 seconds. Pause or Stop to cancel.");
    }

    /**
     * taskDeque must already be set, because the worker's constructor rejects null. The repaint
     * task uses invokeAndWait, and fixed-rate runs never overlap, so at most one repaint request
     * is waiting on the event thread at a time. Its interruptions are ignored, because shutdownNow
     * in releaseWorker interrupts the thread when the worker is released.
     */
    final void startWorker() {
        worker = new PipelineWorker(this, taskDeque);
        worker.execute();
        periodicalTablePainter = Executors.newScheduledThreadPool(1);
        periodicalTablePainter.scheduleAtFixedRate(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    if (processTable.isShowing()) processTable.repaint();
                });
            } catch (InterruptedException | InvocationTargetException e) {
                // Ignored
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Throws if the worker has not finished, so callers release it only after the worker's done or
     * a confirmed stop.
     */
    final void releaseWorker() {
        if (worker != null && !worker.isDone()) {
            throw new IllegalStateException("VCF task is still running");
        }
        worker = null;
        if (periodicalTablePainter != null) {
            periodicalTablePainter.shutdownNow();
            periodicalTablePainter = null;
        }
    }

    /**
     * Example: "s1.vcf.gz" gives "s1.vcf.gz.tbi" and "s1.vcf" gives "s1.vcf.idx"; any other name
     * throws IllegalArgumentException.
     */
    final Path indexPathFor(Path outputFile) {
        String fileName = outputFile.getFileName().toString();
        String suffix;
        if (fileName.endsWith(".vcf.gz")) {
            suffix = ".tbi";
        } else if (fileName.endsWith(".vcf")) {
            suffix = ".idx";
        } else {
            throw new IllegalArgumentException(String.format("Invalid extension: %s", outputFile));
        }
        return Path.of(String.format("%s%s", outputFile.toString(), suffix));
    }

    /**
     * Example: "s1.vcf" gives "s1.vcf.gz" and "s1.vcf.gz" is returned as it is; any other name
     * throws IllegalArgumentException.
     */
    final String gzippedFileName(Path path) {
        String fileName = path.getFileName().toString();
        if (fileName.endsWith(".vcf.gz")) {
            return fileName;
        } else if (fileName.endsWith(".vcf")) {
            return String.format("%s.gz", fileName);
        } else {
            throw new IllegalArgumentException(String.format("Invalid extension: %s", path));
        }
    }

    /**
     * Example: "/data/s1.bam" gives "/data/s1.bai". A path that does not end in ".bam" is returned
     * unchanged, and the escaped dot keeps a name ending in "xbam" from matching.
     */
    final Path baiPathFor(Path bamFilePath) {
        return Path.of(bamFilePath.toString().replaceAll("\\.bam$", ".bai"));
    }

    /**
     * Runs on the event thread, from PipelineWorker.process and StopWorker.done. Each line is
     * trimmed for display but logged as received. The caret moves to the end so the view scrolls
     * to the newest line, and the recorder, when present, gets the untrimmed batch.
     */
    private void appendLogLines(List<String> logLines, PipelineRunRecorder recording) {
        for (String line : logLines) {
            logTextArea.append(line.trim());
            logTextArea.append("\n");
            logger.info(line);
        }
        logTextArea.setCaretPosition(logTextArea.getDocument().getLength());
        if (recording != null) recording.reportProgress(logLines);
    }

    /**
     * Runs the task deque one attempt at a time through {@link TaskAttempt}. A task leaves the
     * deque only when it has succeeded, so a stopped run resumes at the task it was running.
     */
    static final class PipelineWorker extends SwingWorker<Void, String> {
        final FastqToVcfRnaSeqPanel panel;
        /**
         * The same deque object as the panel's taskDeque field.
         */
        final Deque<PublishableTask> taskDeque;
        /** The gate generation this worker runs for. */
        final long runId;
        /**
         * Set from the event thread by requestStop and read by the background loop, hence
         * volatile.
         */
        volatile boolean stopRequested;
        /**
         * Published before each attempt so that requestStop and StopWorker can reach the running
         * attempt from other threads.
         */
        volatile TaskAttempt activeAttempt;

        /**
         * Captures the gate generation when the worker is created, so the worker must be created
         * after the run's generation is set.
         */
        PipelineWorker(FastqToVcfRnaSeqPanel panel, Deque<PublishableTask> taskDeque) {
            this.panel = Objects.requireNonNull(panel);
            this.taskDeque = Objects.requireNonNull(taskDeque);
            this.runId = panel.executionGate.getGeneration();
            addPropertyChangeListener(new ProgressListener(panel));
        }

        /**
         * Runs on a background thread. Tasks are peeked, not polled, so a failure or a stop leaves
         * the task at the head of the deque. A failure is rethrown after the recorder notes it,
         * and it reaches done as an ExecutionException.
         */
        @Override
        protected Void doInBackground() {
            VcfTrialQueue session = panel.vcfSession;
            int completed = 0;
            if (panel.resumedWorkerPending) {
                panel.resumedWorkerPending = false;
                // The stop removed the partial outputs of the interrupted task, so it goes back
                // behind its parent-directory guard.
                PublishableTask interrupted = taskDeque.pollFirst();
                if (interrupted != null) {
                    if (session != null && session.canCleanUp()) session.requeueDeferred(taskDeque, interrupted);
                    else taskDeque.addFirst(interrupted);
                }
                // Progress restarts from what remains: with 20 planned steps and 5 tasks left,
                // completed starts at 15. It is clamped at 0 when the deque holds more tasks than
                // the plan counts.
                completed = Math.max(0, plannedSteps() - taskDeque.size());
            }
            while (!stopRequested && !isCancelled() && !taskDeque.isEmpty()) {
                PublishableTask task = taskDeque.peekFirst();
                // Without a session the attempt only publishes messages. With a session it also
                // gets hooks to clean up the task's outputs and to prepare the task for another
                // try.
                TaskAttempt attempt = session == null ? new TaskAttempt(task, message -> publish(message))
                        : new TaskAttempt(task, message -> publish(message),
                                () -> session.cleanupTask(task), () -> session.prepareRetry(task));
                activeAttempt = attempt;
                // A stop requested before the attempt was published has nothing to abort.
                if (stopRequested) break;
                showRunning(task);
                // Attempts are recorded only when a recorder exists.
                RecordedAttempt recorded = panel.vcfRecording == null ? null : panel.vcfRecording.startAttempt(task);
                Map<String, Object> result;
                try {
                    result = attempt.execute();
                } catch (Throwable failure) {
                    if (recorded != null) {
                        // An exception thrown because of a stop is recorded as stopped, not as a
                        // failure.
                        if (stopRequested) recorded.stopped();
                        else recorded.failed(failure);
                    }
                    throw failure;
                }
                if (recorded != null) recorded.succeeded(result);
                if (session != null) session.recordResult(task, result);
                // A task leaves the deque only here, after it has succeeded and its result has
                // been recorded.
                taskDeque.removeFirstOccurrence(task);
                showResult(task, result);
                // Progress is capped at 100 because SwingWorker.setProgress rejects values above
                // it, and Math.max keeps a plan of zero steps from dividing by zero. Example: 3
                // done of 8 planned gives 3 * 100 / 8 = 37.
                setProgress(Math.min(100, ++completed * 100 / Math.max(1, plannedSteps())));
            }
            return null;
        }

        private int plannedSteps() {
            // Planned steps come from the session's plan when there is a session, otherwise from
            // taskCount.
            return panel.vcfSession != null ? panel.vcfSession.getPlannedSteps() : panel.taskCount;
        }

        /**
         * Receives batches of published messages on the event thread.
         */
        @Override
        protected void process(List<String> messages) {
            panel.appendLogLines(messages, panel.vcfRecording);
        }

        /**
         * On success the recorder completes the run first, so a failure there also becomes an
         * ERROR stop. Then the gate marks this generation complete, progress shows 100, Pause is
         * disabled, the output-folder button appears, invalid samples are marked and the worker is
         * released. A failure from the background part is unwrapped from its ExecutionException
         * before the stop is requested.
         */
        @Override
        protected void done() {
            // A stopped worker, or one of an earlier run, leaves the panel to the stop worker.
            if (isCancelled() || stopRequested || !panel.executionGate.isRunningGeneration(runId)) return;
            try {
                get();
                panel.vcfRecording.completeRunWith(panel.runInvalidReasons, panel.vcfSession);
            } catch (ExecutionException failure) {
                panel.requestStop(StopKind.ERROR, failure.getCause());
                return;
            } catch (Exception failure) {
                panel.requestStop(StopKind.ERROR, failure);
                return;
            }
            panel.executionGate.completeRun(runId);
            panel.progressBar.setValue(100);
            panel.pauseOrResumeButton.setEnabled(false);
            panel.openOutputFolderButton.setVisible(true);
            panel.markInvalidSamples();
            panel.releaseWorker();
        }

        /** Marks the status column of the task's sample as running. */
        private void showRunning(PublishableTask task) {
            // Tasks with no plan node, or with an empty sample name, have no sample row and are
            // skipped. The cell update is posted to the event thread, and states that are already
            // DONE, INVALID_INPUT or EXCLUDED are left as they are.
            PlanNode node = panel.vcfSession == null ? null : panel.vcfSession.findPlan(task);
            if (node == null || node.sample.isEmpty()) return;
            // Column 1 holds the reads (gzip, fastp), column 2 the alignment rate (HISAT2) and
            // column 3 the variants (every later step).
            int column = switch (node.kind) {
                case GZIP, FASTP -> 1;
                case HISAT2 -> 2;
                default -> 3;
            };
            SwingUtilities.invokeLater(() -> {
                AbstractStatus status = panel.statusOf(node.sample, column);
                if (status != null && status.getState() != jp.elvera.framework.rnaseq.status.State.DONE && status.getState() != jp.elvera.framework.rnaseq.status.State.INVALID_INPUT
                        && status.getState() != jp.elvera.framework.rnaseq.status.State.EXCLUDED) {
                    status.setState(jp.elvera.framework.rnaseq.status.State.RUNNING);
                }
            });
        }

        /** Shows the reported result of a task in the process table. */
        private void showResult(PublishableTask task, Map<String, Object> direct) {
            // Only FASTP, HISAT2 and COUNT results change a cell, and only when the cell holds the
            // matching status type. Their result keys must be present and numeric, or the cast and
            // unboxing throw on the event thread. Other kinds change no cell, but the table is
            // still repainted.
            VcfTrialQueue session = panel.vcfSession;
            if (session == null) return;
            // A producer's result is reported through its validation task.
            PublishableTask source = session.resolveSourceTask(task);
            PlanNode node = source == null ? null : session.plan.getNode(source);
            Map<String, Object> result = source == null ? null : session.resultFor(task, direct);
            if (node == null || result == null) return;
            SwingUtilities.invokeLater(() -> {
                switch (node.kind) {
                    case FASTP -> {
                        if (panel.statusOf(node.sample, 1) instanceof PreAlignmentStatus status) {
                            status.setReads(((Number) result.get("readsBeforeFiltering")).longValue(),
                                    ((Number) result.get("readsAfterFiltering")).longValue());
                            status.setState(jp.elvera.framework.rnaseq.status.State.DONE);
                        }
                    }
                    case HISAT2 -> {
                        if (panel.statusOf(node.sample, 2) instanceof AlignmentStatus status) {
                            status.setAlignmentRate(((Number) result.get("alignmentRate")).floatValue());
                            status.setState(jp.elvera.framework.rnaseq.status.State.DONE);
                        }
                    }
                    case COUNT -> {
                        if (panel.statusOf(node.sample, 3) instanceof ProgressCountStatus status) {
                            status.setTotal(((Number) result.get("totalCount")).longValue());
                            status.setCount(((Number) result.get("passedCount")).longValue());
                            status.setState(jp.elvera.framework.rnaseq.status.State.DONE);
                        }
                    }
                    default -> { }
                }
                panel.processTable.repaint();
            });
        }
    }

    /** Returns the status in the given column of the sample's process-table row, if any. */
    final AbstractStatus statusOf(String sample, int column) {
        // Scans the process model, not the view, and returns the first row for the sample. Returns
        // null when no row matches or the cell holds something other than a status.
        for (int row = 0; row < processTableModel.getRowCount(); row++) {
            if (sample.equals(Objects.toString(processTableModel.getValueAt(row, 0)))
                    && processTableModel.getValueAt(row, column) instanceof AbstractStatus status) {
                return status;
            }
        }
        return null;
    }

    /**
     * Stops a run safely: waits for the running attempt to end and remove its partial outputs,
     * records the stop, then pauses, resets, closes, or retries or offers Resume after an error.
     */
    static final class StopWorker extends SwingWorker<Boolean, Void> {
        /**
         * Upper limit on waiting for the running attempt; past it the stop is not confirmed and
         * the run stays STOPPING.
         */
        private static final Duration stopTimeout = Duration.ofSeconds(60);
        final FastqToVcfRnaSeqPanel panel;
        final StopKind action;
        final PipelineWorker stoppedWorker;
        final Throwable failure;
        final long generation;
        final long epoch;
        /**
         * Built only for a confirmed ERROR stop; retryArmed tells done whether to start the
         * countdown.
         */
        private RetryAttempt retry;
        private boolean retryArmed;

        StopWorker(FastqToVcfRnaSeqPanel panel, StopKind action, PipelineWorker stoppedWorker,
                   Throwable failure, long generation, long epoch) {
            this.panel = Objects.requireNonNull(panel);
            this.action = Objects.requireNonNull(action);
            this.stoppedWorker = stoppedWorker;
            this.failure = failure;
            this.generation = generation;
            this.epoch = epoch;
        }

        /**
         * A missing attempt counts as confirmed. The stop event records whether the processes
         * stopped and whether cleanup finished, and always reports the working directory as
         * retained. A failure text is cut to 4096 characters, so a 10,000-character message keeps
         * its first 4096. The checkpoint is closed only for STOP and CLOSE, and only when the stop
         * was confirmed.
         */
        @Override
        protected Boolean doInBackground() {
            TaskAttempt attempt = stoppedWorker == null ? null : stoppedWorker.activeAttempt;
            boolean confirmed = attempt == null || attempt.stopAndWait(stopTimeout);
            VcfTrialQueue session = panel.vcfSession;
            PipelineRunRecorder recording = panel.vcfRecording;
            if (recording != null) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("stop_action", action.name().toLowerCase(Locale.ROOT));
                payload.put("process_stop_confirmed", confirmed);
                payload.put("cleanup_complete", confirmed && (session == null || session.canCleanUp()));
                payload.put("working_directory_retained", true);
                if (action == StopKind.ERROR) {
                    String text = String.valueOf(failure);
                    payload.put("failure", text.substring(0, Math.min(4096, text.length())));
                }
                recording.recordEvent(action == StopKind.ERROR ? "RUN_FAILED" : "RUN_STOPPED", payload);
            }
            // A paused or failed run keeps its checkpoint writer for Resume.
            if (confirmed && session != null && (action == StopKind.STOP || action == StopKind.CLOSE)) {
                session.closeCheckpoint();
            }
            // For an error, the retry is built from the task at the head of the deque, which is
            // the one that failed. A failure while building it is logged and leaves no retry, so
            // done offers Resume instead.
            if (confirmed && action == StopKind.ERROR) {
                try {
                    PublishableTask task = panel.taskDeque == null ? null : panel.taskDeque.peekFirst();
                    retry = RetryAttempt.create(session, task, failure, recording, panel.retryPolicy);
                    retryArmed = retry != null && retry.isArmed();
                } catch (Exception retryFailure) {
                    logger.warning("Automatic retry not scheduled: " + retryFailure);
                    retry = null;
                }
            }
            return confirmed;
        }

        /**
         * Runs on the event thread, and a failure of the background part counts as unconfirmed. If
         * the gate refuses to confirm the stop, Stop is re-enabled only when no newer run has
         * taken over. After a confirmed stop, each RUNNING status becomes ERROR for an error stop
         * and CANCELLED for any other kind. Then Pause offers Resume with the bar disabled, Stop
         * resets the form, Close disposes the window or the panel, and an error either arms the
         * retry or offers Resume.
         */
        @Override
        protected void done() {
            boolean confirmed;
            try {
                confirmed = get();
            } catch (Exception stopFailure) {
                logger.warning("VCF stop failed: " + stopFailure);
                confirmed = false;
            }
            // Cleared before anything else, so a new stop can be requested even when this one was
            // not confirmed.
            panel.interruptionInFlight = false;
            if (!panel.executionGate.confirmStop(generation, confirmed)) {
                // The run stays STOPPING; Stop can be pressed again.
                if (panel.executionGate.getGeneration() == generation) {
                    panel.stopButton.setEnabled(true);
                    panel.progressBar.setString("Processes did not stop in time. Files are retained; press Stop to try again.");
                }
                return;
            }
            panel.releaseWorker();
            panel.progressBar.setString(null);
            jp.elvera.framework.rnaseq.status.State interrupted = action == StopKind.ERROR ? jp.elvera.framework.rnaseq.status.State.ERROR : jp.elvera.framework.rnaseq.status.State.CANCELLED;
            for (int row = 0; row < panel.processTableModel.getRowCount(); row++) {
                for (int column = 1; column <= 3; column++) {
                    if (panel.processTableModel.getValueAt(row, column) instanceof AbstractStatus status
                            && status.getState() == jp.elvera.framework.rnaseq.status.State.RUNNING) {
                        status.setState(interrupted);
                    }
                }
            }
            panel.processTable.repaint();
            switch (action) {
                case PAUSE -> {
                    offerResume();
                    panel.progressBar.setEnabled(false);
                }
                case STOP -> panel.resetToIdle();
                case CLOSE -> {
                    Window window = SwingUtilities.getWindowAncestor(panel);
                    if (window != null) window.dispose();
                    else panel.dispose();
                }
                case ERROR -> {
                    panel.appendLogLines(List.of(String.valueOf(failure)), panel.vcfRecording);
                    // The retry is armed only if no Pause or Stop has bumped the epoch since the
                    // error, and Stop stays enabled as another way to cancel the countdown.
                    // Otherwise any prepared retry is cancelled, and the error text is shown
                    // wrapped at 80 columns.
                    if (retryArmed && epoch == panel.retryEpoch) {
                        panel.stopButton.setEnabled(true);
                        panel.scheduleAutomaticRetry(retry, generation, epoch);
                    } else {
                        if (retry != null) retry.cancelRetry();
                        offerResume();
                        panel.progressBar.setString("Stopped by an error. Files and logs are retained.");
                        JOptionPane.showMessageDialog(panel, WordUtils.wrap(String.valueOf(failure), 80, "\n", true),
                                null, JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }

        /**
         * Puts Resume on the shared button and enables it when there is no session or the session
         * reports it can resume; Stop stays available so the run can be abandoned.
         */
        private void offerResume() {
            panel.pauseOrResumeButton.setAction(new ResumeAction(panel));
            panel.pauseOrResumeButton.setEnabled(panel.vcfSession == null || panel.vcfSession.isResumable());
            panel.stopButton.setEnabled(true);
        }
    }

    /**
     * Looks through the earlier trials in the input folder for FASTQs that failed input validation
     * and are still unchanged; those samples are blocked.
     */
    static final class InputHistoryWorker extends SwingWorker<Map<String, String>, Void> {
        final FastqToVcfRnaSeqPanel panel;
        final Path directory;
        final Map<String, List<Path>> inputs;
        final long generation;

        InputHistoryWorker(FastqToVcfRnaSeqPanel panel, Path directory, Map<String, List<Path>> inputs,
                           long generation) {
            this.panel = Objects.requireNonNull(panel);
            this.directory = directory;
            this.inputs = inputs;
            this.generation = generation;
        }

        /**
         * Trial folders are matched by name prefix, must be real directories rather than links,
         * and are read in sorted name order. Records come from each state.json's invalid_inputs
         * map, whose keys are sample names, and from its historical_invalid_inputs array, whose
         * entries carry their own sample. Only a sample's first matching record counts, with
         * "Invalid input" as the default reason. Cancellation is checked between trials, and a
         * failure to list the folder reaches done, which then blocks nothing.
         */
        @Override
        protected Map<String, String> doInBackground() throws IOException {
            Map<String, String> blocked = new LinkedHashMap<>();
            List<Path> trials;
            try (var stream = Files.list(directory)) {
                trials = stream.filter(path -> path.getFileName().toString().startsWith(pipelineName + ".")
                        && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)).sorted().toList();
            }
            for (Path trial : trials) {
                if (isCancelled()) break;
                Path stateFile = trial.resolve("state.json");
                if (!Files.isRegularFile(stateFile, LinkOption.NOFOLLOW_LINKS)) continue;
                try {
                    JsonObject state = JsonParser.parseString(Files.readString(stateFile)).getAsJsonObject();
                    List<JsonObject> records = new ArrayList<>();
                    if (state.has("invalid_inputs")) {
                        for (var entry : state.getAsJsonObject("invalid_inputs").entrySet()) {
                            JsonObject record = entry.getValue().getAsJsonObject().deepCopy();
                            record.addProperty("sample", entry.getKey());
                            records.add(record);
                        }
                    }
                    if (state.has("historical_invalid_inputs")) {
                        for (JsonElement item : state.getAsJsonArray("historical_invalid_inputs")) records.add(item.getAsJsonObject());
                    }
                    for (JsonObject record : records) {
                        String sample = record.has("sample") ? record.get("sample").getAsString() : null;
                        if (sample != null && inputs.containsKey(sample) && !blocked.containsKey(sample)
                                && sameReads(record, inputs.get(sample))) {
                            blocked.put(sample, record.has("reason") ? record.get("reason").getAsString() : "Invalid input");
                        }
                    }
                } catch (IOException | RuntimeException unreadable) {
                    // An unreadable record blocks nothing.
                    logger.warning("Input history not read from " + stateFile + ": " + unreadable);
                }
            }
            return blocked;
        }

        /** Reports whether the record names these FASTQs, in order, still unchanged. */
        private static boolean sameReads(JsonObject record, List<Path> paths) {
            // The recorded inputs must match the current FASTQ list one for one and in the same
            // order, so a pair recorded as a, b does not match b, a. Each current file must exist,
            // and its path, size and modification time must equal the record's; a record without
            // size or modified never matches.
            if (!record.has("inputs") || !record.get("inputs").isJsonArray()) return false;
            JsonArray recorded = record.getAsJsonArray("inputs");
            if (recorded.size() != paths.size()) return false;
            for (int index = 0; index < paths.size(); index++) {
                JsonObject input = recorded.get(index).getAsJsonObject();
                Map<String, Object> current = PipelineRunLog.file(paths.get(index));
                // A replaced file differs in size or modification time.
                if (!Boolean.TRUE.equals(current.get("exists")) || !input.has("size") || !input.has("modified")
                        || !current.get("path").equals(input.get("path").getAsString())
                        || ((Number) current.get("size")).longValue() != input.get("size").getAsLong()
                        || !current.get("modified").equals(input.get("modified").getAsString())) return false;
            }
            return true;
        }

        /**
         * Results from a cancelled or outdated check are dropped. Otherwise the table is enabled
         * again, each row whose sample has a reason is blocked, and the message shows whether
         * anything was blocked. Run is re-evaluated now that checkingInputHistory is false. A
         * failed scan is only logged and blocks nothing.
         */
        @Override
        protected void done() {
            // A newer check or a reload has replaced this one.
            if (isCancelled() || generation != panel.inputHistoryGeneration) return;
            Map<String, String> blocked;
            try {
                blocked = get();
            } catch (Exception historyFailure) {
                logger.warning("Previous input errors not checked: " + historyFailure);
                blocked = Map.of();
            }
            panel.checkingInputHistory = false;
            panel.prepareTable.setEnabled(true);
            for (int row = 0; row < panel.prepareTableModel.getRowCount(); row++) {
                String reason = blocked.get(Objects.toString(panel.prepareTableModel.getValueAt(row, 0)));
                if (reason != null) panel.prepareTable.block(row, reason);
            }
            panel.inputHistoryMessage.setText(blocked.isEmpty() ? " "
                    : "Invalid input: affected samples cannot be selected. "
                    + "Replace the FASTQ files and reselect this folder.");
            panel.setRunEnabled(panel.canStartRun());
        }
    }

    /** Verifies a reference file field and re-evaluates Run. */
    static final class FileInputVerifier extends ReadableFileInputVerifier {
        /**
         * Run is re-evaluated on every attempt to move focus, whatever the verification result,
         * while the base class alone decides whether focus may leave.
         */
        final FastqToVcfRnaSeqPanel panel;

        FileInputVerifier(FastqToVcfRnaSeqPanel panel, JTextComponent field, String label, String... extensions) {
            super(field, label, extensions);
            this.panel = panel;
        }

        @Override
        public boolean shouldYieldFocus(JComponent source, JComponent target) {
            boolean yield = super.shouldYieldFocus(source, target);
            panel.setRunEnabled(panel.canStartRun());
            return yield;
        }
    }

    /** Accepts a dropped reference file; a path with a space is refused. */
    static final class PathTransferHandler extends ReadableFileTransferHandler {
        final FastqToVcfRnaSeqPanel panel;
        final JTextComponent field;

        PathTransferHandler(FastqToVcfRnaSeqPanel panel, JTextComponent field, String... extensions) {
            super(field, extensions);
            this.panel = panel;
            this.field = field;
        }

        /**
         * The previous text is saved before the base class replaces it, so a path with a space can
         * be put back. Run is re-evaluated whether or not the import succeeded.
         */
        @Override
        public boolean importData(TransferSupport support) {
            String previous = field.getText();
            boolean imported = super.importData(support) && !panel.refusedSpacedPath(field, previous);
            panel.setRunEnabled(panel.canStartRun());
            return imported;
        }
    }

    /** Chooses a reference file; a path with a space is refused. */
    static final class ReferenceFileChooseAction extends ChooseFileAction {
        final FastqToVcfRnaSeqPanel panel;
        final JTextComponent field;

        ReferenceFileChooseAction(FastqToVcfRnaSeqPanel panel, JTextComponent field, FileFilter filter) {
            super(field, filter);
            this.panel = panel;
            this.field = field;
        }

        /**
         * A chosen path with a space is undone by restoring the text from before the chooser
         * opened.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            String previous = field.getText();
            super.actionPerformed(event);
            panel.refusedSpacedPath(field, previous);
            panel.setRunEnabled(panel.canStartRun());
        }
    }

    /** Chooses the folder of FASTQ files and loads its samples. */
    static final class ChooseDirectoryAction extends AbstractAction {
        final FastqToVcfRnaSeqPanel panel;

        ChooseDirectoryAction(FastqToVcfRnaSeqPanel panel) {
            super("Browse" + FrameworkComponentUtilities.ELLIPSIS);
            this.panel = panel;
        }

        /**
         * A path with a space is refused before the field is touched, so the previous folder and
         * its samples stay as they were.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            AdvancedFileChooser chooser = new AdvancedFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(panel)) {
                String path = chooser.getSelectedFile().getPath();
                if (StringUtils.contains(path, " ")) {
                    panel.showUnacceptablePathMessage(path);
                    return;
                }
                panel.directoryTextField.setText(path);
                panel.refreshSamplesFromFolder();
            }
        }
    }

    /** Verifies the FASTQ folder field and reloads the samples when the folder changed. */
    static final class DirectoryInputVerifier extends InputVerifier {
        final FastqToVcfRnaSeqPanel panel;
        final JTextComponent field;
        /**
         * Text of the last folder loaded through this verifier. It starts empty, so the first
         * focus loss with a non-empty path loads that folder.
         */
        private String loadedText = "";

        DirectoryInputVerifier(FastqToVcfRnaSeqPanel panel, JTextComponent field) {
            this.panel = panel;
            this.field = field;
        }

        /**
         * A blank field is accepted so it can be cleared; any other text must name a folder that
         * is both readable and writable.
         */
        @Override
        public boolean verify(JComponent input) {
            String text = field.getText();
            return text.isBlank() || PathUtils.isValidReadableAndWritableDirectory(text);
        }

        /**
         * Focus always leaves the field. The folder is reloaded only when the text differs from
         * the last loaded text, so moving through the field without editing does not reload or
         * restart the history check.
         */
        @Override
        public boolean shouldYieldFocus(JComponent source, JComponent target) {
            if (!field.getText().equals(loadedText)) {
                loadedText = field.getText();
                panel.refreshSamplesFromFolder();
            }
            return true;
        }
    }

    /** Accepts a dropped FASTQ folder and loads its samples; a path with a space is refused. */
    static final class DirectoryDropTransferHandler extends AbstractFileTransferHandler {
        final FastqToVcfRnaSeqPanel panel;
        final JTextComponent field;

        DirectoryDropTransferHandler(FastqToVcfRnaSeqPanel panel, JTextComponent field) {
            super(field);
            this.panel = panel;
            this.field = field;
        }

        /**
         * The samples are reloaded only after a drop has been accepted.
         */
        @Override
        public boolean importData(TransferSupport support) {
            String previous = field.getText();
            boolean imported = super.importData(support) && !panel.refusedSpacedPath(field, previous);
            if (imported) panel.refreshSamplesFromFolder();
            return imported;
        }

        /**
         * Only directories pass this check.
         */
        @Override
        protected boolean accept(File file) {
            return file.isDirectory();
        }
    }

    /** Loads FASTQ files dropped on the sample table; a path with a space is refused. */
    static final class FastqDropTransferHandler extends TransferHandler {
        final FastqToVcfRnaSeqPanel panel;

        FastqDropTransferHandler(FastqToVcfRnaSeqPanel panel) {
            this.panel = panel;
        }

        /**
         * Any file list can be dropped; FASTQ filtering happens in importData.
         */
        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }

        /**
         * Dropped files are made absolute and normalized so they compare equal to the listed FASTQ
         * paths. A single path with a space refuses the whole drop. Only files that were both
         * dropped and listed as FASTQs in the first file's folder are kept, so other files and
         * files from other folders are ignored. If none remain, the drop fails and the table is
         * not touched.
         */
        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) return false;
            List<Path> dropped;
            try {
                dropped = ((List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor))
                        .stream().map(file -> ((File) file).toPath().toAbsolutePath().normalize()).toList();
            } catch (UnsupportedFlavorException | IOException e) {
                return false;
            }
            if (dropped.isEmpty()) return false;
            for (Path path : dropped) {
                if (StringUtils.contains(path.toString(), " ")) {
                    panel.showUnacceptablePathMessage(path.toString());
                    return false;
                }
            }
            // Only FASTQ files of the first file's folder are loaded, as loadSamples expects.
            List<Path> fastqPaths = FastqFileUtils.listFastqFiles(dropped.get(0).getParent()).stream()
                    .filter(path -> dropped.contains(path.toAbsolutePath().normalize())).toList();
            if (fastqPaths.isEmpty()) return false;
            panel.loadSamples(fastqPaths);
            return true;
        }
    }

    /** Regroups the FASTQ files when the read type changes. */
    static final class SingleEndItemListener implements ItemListener {
        final FastqToVcfRnaSeqPanel panel;

        SingleEndItemListener(FastqToVcfRnaSeqPanel panel) {
            this.panel = panel;
        }

        /**
         * The single-end button fires when it is selected and when it is deselected, so this one
         * listener regroups the loaded folder for every change of read type.
         */
        @Override
        public void itemStateChanged(ItemEvent event) {
            panel.refreshSamplesFromFolder();
        }
    }
}
