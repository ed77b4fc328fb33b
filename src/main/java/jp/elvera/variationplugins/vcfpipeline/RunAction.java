/*
 * Builds and launches one FASTQ-to-VCF run from the panel's current settings, either from a Run
 * click or from an automatic retry. The start method first confirms that no run is active and that
 * setup is complete. It then copies the form fields into preferences, locks the form, and declares
 * every step through one TrialPlan: shared reference preparation first, then each sample's gzip,
 * fastp, HISAT2 and GATK chain, then directory cleanup, the summary and the version log. The deque
 * is checked for order, wrapped in a VcfTrialQueue with the panel's retry policy and recorded with
 * the run parameters. State is shared through panel fields (task deque, working directory, task
 * count, session and recorder), which the worker started at the end then uses.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import jp.elvera.framework.rnaseq.pipeline.PipelineRunLog;
import jp.elvera.framework.rnaseq.status.AlignmentStatus;
import jp.elvera.framework.rnaseq.status.PreAlignmentStatus;
import jp.elvera.framework.rnaseq.task.AlignmentTask;
import jp.elvera.framework.rnaseq.task.DeleteFileTask;
import jp.elvera.framework.rnaseq.task.FastpTask;
import jp.elvera.framework.rnaseq.task.GzipTask;
import jp.elvera.framework.rnaseq.task.Hisat2Task;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.framework.rnaseq.task.Sam2BamTask;
import jp.elvera.framework.rnaseq.task.WriteProcessResultTask;
import jp.elvera.framework.rnaseq.task.WriteVersionLogTask;
import jp.elvera.framework.rnaseq.ui.PrepareTable;
import jp.elvera.variationplugins.gatk.ApplyBqsrTask;
import jp.elvera.variationplugins.gatk.BaseRecalibrationTask;
import jp.elvera.variationplugins.gatk.BedToIntervalListTask;
import jp.elvera.variationplugins.gatk.BlockCompressTask;
import jp.elvera.variationplugins.gatk.FastaIndexer;
import jp.elvera.variationplugins.gatk.FastqToSamTask;
import jp.elvera.variationplugins.gatk.FeatureIndexTask;
import jp.elvera.variationplugins.gatk.GtfToBedTask;
import jp.elvera.variationplugins.gatk.HaplotypeCallerTask;
import jp.elvera.variationplugins.gatk.MarkDuplicatesTask;
import jp.elvera.variationplugins.gatk.MergeBamAlignmentTask;
import jp.elvera.variationplugins.gatk.MergeVcfsTask;
import jp.elvera.variationplugins.gatk.ReferenceSequenceFromHisat2Task;
import jp.elvera.variationplugins.gatk.ScatterIntervalListTask;
import jp.elvera.variationplugins.gatk.SequenceDictionaryTask;
import jp.elvera.variationplugins.gatk.SplitNCigarReadsTask;
import jp.elvera.variationplugins.gatk.VariantFiltrationTask;
import jp.elvera.variationplugins.gatk.VcfRecordCounter;
import jp.elvera.variationplugins.gatk.VersionCollector;
import jp.elvera.variationplugins.gatk.VersionHeaderTask;
import jp.elvera.variationplugins.gatk.WorkingDirectoryTask;
import jp.elvera.variationplugins.ui.status.ProgressCountStatus;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Starts the FastQ to RNA Seq VCF execution.
 *
 * @see FastqToVcfRnaSeqPanel
 */
@SuppressWarnings({"java:S2190", "java:S907", "java:S1192", "java:S1200"})
class RunAction extends AbstractAction {

    /** The panel that owns this action. */
    final FastqToVcfRnaSeqPanel panel;

    /**
     * Initializes a new instance.
     *
     * @param panel panel that owns this action
     */
    public RunAction(FastqToVcfRnaSeqPanel panel) {
        // The string becomes the action's name, which Swing shows as the label of any button bound
        // to this action.
        super("Run");
        // Rejecting null here means every later panel access in start can assume the panel exists.
        this.panel = Objects.requireNonNull(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A click is always a manual start, so the retry-only paths in start are switched off.
        start(false);
    }

    // Rebuilds the whole task queue and starts the worker. With automaticRetry true it skips
    // canStartRun, keeps the existing retry policy and rejection reasons, leaves the card as it
    // is, and records the previous working directory as the continuation source.
    void start(boolean automaticRetry) {
        // The gate is opened only at the very end of this method, so any further call made while a
        // run is active does nothing.
        if (panel.executionGate.isActive()) {
            return;
        }
        // Checked before any UI state changes, so a missing interpreter leaves the form untouched;
        // the path is later passed to the reference extraction step.
        if (panel.preference.getPython3Executable().isBlank()) {
            JOptionPane.showMessageDialog(
                    panel,
                    "Set the Python 3 executable path in Settings before running."
            );
            return;
        }
        // A false result ends a manual start with nothing changed; retries do not go through this
        // check.
        if (!automaticRetry && !panel.canStartRun()) {
            return;
        }
        // Must be read before workingDirectory is replaced further down. On a manual start it
        // stays null, and no continuation_source entry is recorded.
        var continuationSource = automaticRetry ? panel.workingDirectory : null;
        // Only a manual start resets retry state: any pending retry is cancelled, old rejection
        // reasons are dropped, and a fresh policy is rooted at the input directory. A retry reuses
        // the existing policy, so its state carries over.
        if (!automaticRetry) {
            panel.cancelAutomaticRetry();
            panel.runInvalidReasons.clear();
            panel.retryPolicy = new RetryFacade(Path.of(panel.directoryTextField.getText()));
        }
        // These writes must come before the tool and reference paths are read back through the
        // preference getters below; otherwise the run would use the previously saved values
        // instead of what the form shows.
        panel.preference.setHisat2Index(panel.hisat2IndexPathTextField.getText());
        panel.preference.setGtf(panel.gtfPathTextField.getText());
        panel.preference.setDbSnpVcf(panel.dbSnpVcfPathTextField.getText());
        panel.preference.setKnownSitesVcf1(panel.knownSitesVcfPath1TextField.getText());
        panel.preference.setKnownSitesVcf2(panel.knownSitesVcfPath2TextField.getText());
        // The inputs stay locked for the whole run so the queue built here cannot drift from the
        // form, while the stop and pause controls are shown in their place.
        panel.hisat2IndexPathTextField.setEditable(false);
        panel.chooseHisat2IndexAction.setEnabled(false);
        panel.gtfPathTextField.setEditable(false);
        panel.chooseGtfAction.setEnabled(false);
        panel.dbSnpVcfPathTextField.setEditable(false);
        panel.chooseDbSnpVcfAction.setEnabled(false);
        panel.knownSitesVcfPath1TextField.setEditable(false);
        panel.chooseKnownSitesVcf1Action.setEnabled(false);
        panel.knownSitesVcfPath2TextField.setEditable(false);
        panel.chooseKnownSitesVcf2Action.setEnabled(false);
        panel.singleEndButton.setEnabled(false);
        panel.pairedEndButton.setEnabled(false);
        panel.directoryTextField.setEditable(false);
        panel.chooseDirectoryAction.setEnabled(false);
        panel.openPreferencesAction.setEnabled(false);
        panel.progressBar.setEnabled(true);
        panel.stopButton.setVisible(true);
        panel.stopButton.setEnabled(true);
        panel.pauseOrResumeButton.setVisible(true);
        panel.pauseOrResumeButton.setEnabled(true);
        // The button's action is reset to a new PauseAction on every start, whatever it was last
        // set to.
        panel.pauseOrResumeButton.setAction(new PauseAction(panel));
        panel.openOutputFolderButton.setVisible(false);
        // The log and the process table are emptied here; the loop below adds back one row per
        // sample.
        panel.logTextArea.setText("");
        panel.processTableModel.setDataVector(
                new Object[][]{}, FastqToVcfRnaSeqPanel.processColumnNames);
        // Only a manual start advances the samples panel to its next card; a retry leaves the
        // current card showing.
        if (!automaticRetry) {
            ((CardLayout) panel.samplesPanel.getLayout()).next(panel.samplesPanel);
        }
        panel.processTable.requestFocus();
        // Runs before workingDirectory and taskDeque, the fields the worker reads, are replaced
        // below.
        panel.releaseWorker();

        // working directory path
        panel.workingDirectory = Path.of(
                panel.directoryTextField.getText(),
                String.format(
                        "%s.%s-%s",
                        "fastq-to-vcf",
                        DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").format(LocalDateTime.now()),
                        UUID.randomUUID())
        );
        // Every start, retries included, gets a new directory under the input folder named
        // fastq-to-vcf.<timestamp to the millisecond>-<random UUID>, so a retry never writes into
        // the run it continues. Every path below is built from this string.
        var workingDirectoryString = panel.workingDirectory.toString();

        // tools and reference files
        var fastpPath = Path.of(panel.preference.getFastpExecutable());
        var hisat2Path = Path.of(panel.preference.getHisat2Executable());
        var hisat2IndexBasePath = Path.of(panel.preference.getHisat2Index());
        // The extracted FASTA and its dictionary are named after the index basename. If the
        // basename is idx, they become reference/idx.fasta and reference/idx.dict inside the
        // working directory.
        var hisat2IndexBase = Hisat2Task.getIndexBasename(hisat2IndexBasePath);
        var refFilePath = Path.of(
                workingDirectoryString,
                "reference",
                String.format("%s.fasta", hisat2IndexBase));
        var dictFilePath = Path.of(
                workingDirectoryString,
                "reference",
                String.format("%s.dict", hisat2IndexBase));
        var javaPath = Path.of(panel.preference.getJava17Executable());
        var gatkPath = Path.of(panel.preference.getGatkJar());
        var gtfPath = Path.of(panel.preference.getGtf());
        var dbsnpVcfPath = Path.of(panel.preference.getDbSnpVcf());

        // One map instance goes to the version collector, the final VCF header step and the
        // versions.log step, so all three see the same contents. LinkedHashMap keeps its entries
        // in insertion order.
        var versionMap = new LinkedHashMap<String, String>();
        // With this false, every intermediate file below gets a DELETE step right after its last
        // consumer, and the gzip and variant-discovery directories are removed at the end.
        final boolean preserveWorkingFiles = false;
        // A new deque is assigned first because every declaration below appends to it, in the
        // order the worker will run the steps.
        panel.taskDeque = new ArrayDeque<>();
        var trialPlan = new TrialPlan(panel.workingDirectory);
        // hisat2-inspect is looked up in the same directory as the hisat2 executable; all five
        // tools are registered with the plan.
        trialPlan.addExternalTools(fastpPath, hisat2Path, hisat2Path.resolveSibling("hisat2-inspect"), javaPath, gatkPath);

        // create working directory
        panel.taskDeque.add(trialPlan.declareTask(new WorkingDirectoryTask(panel.workingDirectory), TaskKind.DIRECTORY, "", List.of(), List.of(), List.of(), Map.of()));

        // get versions
        panel.taskDeque.add(trialPlan.declareTask(
                new VersionCollector(fastpPath, hisat2Path, javaPath, gatkPath, versionMap),
                TaskKind.VERSIONS, "", TrialPlan.collectPaths(fastpPath, hisat2Path, javaPath, gatkPath), List.of(), List.of(), Map.of()));

        // extract reference sequence file
        panel.taskDeque.add(trialPlan.declareTask(new ReferenceSequenceFromHisat2Task(hisat2Path.resolveSibling("hisat2-inspect"), hisat2IndexBasePath, refFilePath, panel.preference.getPython3Executable()), TaskKind.FASTA, "", TrialPlan.collectPaths(hisat2Path.resolveSibling("hisat2-inspect"), TrialPlan.hisat2IndexFiles(hisat2IndexBasePath)), TrialPlan.collectPaths(refFilePath), List.of(), Map.of()));

        // create sequence dictionary for reference sequence
        panel.taskDeque.add(trialPlan.declareTask(
                new SequenceDictionaryTask(javaPath, gatkPath, refFilePath, dictFilePath),
                TaskKind.DICTIONARY, "", TrialPlan.collectPaths(javaPath, gatkPath, refFilePath), TrialPlan.collectPaths(dictFilePath), List.of(), Map.of()));
        // The index path is the FASTA path with .fai appended. Later GATK steps list the FASTA,
        // .fai and .dict together as inputs, so this step has to be queued before them.
        panel.taskDeque.add(trialPlan.declareTask(new FastaIndexer(refFilePath), TaskKind.FAI, "", TrialPlan.collectPaths(refFilePath), TrialPlan.collectPaths(Path.of(refFilePath + ".fai")), List.of(), Map.of()));

        // convert gtf to bed for exome
        final var bedFilePath = Path.of(
                workingDirectoryString,
                "reference",
                String.format("%s.exome.bed", gtfPath.getFileName().toString().replaceAll("\\.gtf(\\.gz)?$", "")));
        // The BED name drops a trailing .gtf or .gtf.gz, so genes.gtf and genes.gtf.gz both give
        // reference/genes.exome.bed.
        panel.taskDeque.add(trialPlan.declareTask(new GtfToBedTask(gtfPath, bedFilePath), TaskKind.BED, "", TrialPlan.collectPaths(gtfPath), TrialPlan.collectPaths(bedFilePath), List.of(), Map.of()));
        // FilenameUtils.getBaseName strips only the last extension. So genes.gtf gives
        // genes.exons.interval_list, but genes.gtf.gz gives genes.gtf.exons.interval_list. The
        // conversion also reads the dictionary, which is declared as its input.
        final var intervalFilePath = Path.of(
                workingDirectoryString,
                "reference",
                String.format("%s.exons.interval_list", FilenameUtils.getBaseName(panel.preference.getGtf())));
        panel.taskDeque.add(trialPlan.declareTask(
                new BedToIntervalListTask(javaPath, gatkPath, bedFilePath, intervalFilePath, dictFilePath),
                TaskKind.INTERVALS, "", TrialPlan.collectPaths(javaPath, gatkPath, bedFilePath, dictFilePath), TrialPlan.collectPaths(intervalFilePath), List.of(), Map.of()));

        // scatter count and mode are fixed
        final int scatterCount = 6;
        // The count and mode are recorded as parameters of the scatter step. The HaplotypeCaller
        // loop uses the same count to name one interval list per shard.
        final var scatterMode = "BALANCING_WITHOUT_INTERVAL_SUBDIVISION_WITH_OVERFLOW";
        final var scatterParentPath = Path.of(workingDirectoryString, "reference", "scatter");
        // The declared outputs come from TrialPlan.scatterIntervals with the same parent and
        // count. The caller paths built later must match them; for example, shard 3 of 6 is
        // reference/scatter/temp_0003_of_6/scattered.interval_list.
        panel.taskDeque.add(trialPlan.declareTask(new ScatterIntervalListTask(javaPath, gatkPath, intervalFilePath, scatterParentPath), TaskKind.SCATTER, "", TrialPlan.collectPaths(javaPath, gatkPath, intervalFilePath), TrialPlan.scatterIntervals(scatterParentPath, scatterCount), List.of(), Map.of("count", scatterCount, "mode", scatterMode, "unique", Boolean.TRUE)));
        // dbSNP is always copied into the working reference folder under a gzip name and then
        // indexed. Recalibration and calling take this copy and its index as inputs, not the
        // original file.
        final var dbSnpDestPath = Path.of(workingDirectoryString, "reference", panel.gzippedFileName(dbsnpVcfPath));
        panel.taskDeque.add(trialPlan.declareTask(new BlockCompressTask(dbsnpVcfPath, dbSnpDestPath), TaskKind.COMPRESSION, "", TrialPlan.collectPaths(dbsnpVcfPath), TrialPlan.collectPaths(dbSnpDestPath), List.of(), Map.of("compression_level", Deflater.BEST_COMPRESSION)));
        panel.taskDeque.add(trialPlan.declareTask(new FeatureIndexTask(javaPath, gatkPath, dbSnpDestPath, panel.indexPathFor(dbSnpDestPath)), TaskKind.VCF_INDEX, "", TrialPlan.collectPaths(javaPath, gatkPath, dbSnpDestPath), TrialPlan.collectPaths(panel.indexPathFor(dbSnpDestPath)), List.of(), Map.of()));
        // Stays null when the first known-sites setting is empty; the null is filtered out when
        // the recalibration site list is built.
        Path knownSitesDestPath1 = null;
        if (!StringUtils.isEmpty(panel.preference.getKnownSitesVcf1())) {
            var knownSitesPath = Path.of(panel.preference.getKnownSitesVcf1());
            knownSitesDestPath1 = Path.of(workingDirectoryString, "reference", panel.gzippedFileName(knownSitesPath));
            panel.taskDeque.add(trialPlan.declareTask(new BlockCompressTask(knownSitesPath, knownSitesDestPath1), TaskKind.COMPRESSION, "", TrialPlan.collectPaths(knownSitesPath), TrialPlan.collectPaths(knownSitesDestPath1), List.of(), Map.of("compression_level", Deflater.BEST_COMPRESSION)));
            panel.taskDeque.add(trialPlan.declareTask(new FeatureIndexTask(javaPath, gatkPath, knownSitesDestPath1, panel.indexPathFor(knownSitesDestPath1)), TaskKind.VCF_INDEX, "", TrialPlan.collectPaths(javaPath, gatkPath, knownSitesDestPath1), TrialPlan.collectPaths(panel.indexPathFor(knownSitesDestPath1)), List.of(), Map.of()));
        }

        // tasks for known sites 2
        Path knownSitesDestPath2 = null;
        // Same pattern as the first known-sites file: compress it into reference, then index the
        // compressed copy.
        if (!StringUtils.isEmpty(panel.preference.getKnownSitesVcf2())) {
            var knownSitesPath = Path.of(panel.preference.getKnownSitesVcf2());
            knownSitesDestPath2 = Path.of(workingDirectoryString, "reference", panel.gzippedFileName(knownSitesPath));
            panel.taskDeque.add(trialPlan.declareTask(new BlockCompressTask(knownSitesPath, knownSitesDestPath2), TaskKind.COMPRESSION, "", TrialPlan.collectPaths(knownSitesPath), TrialPlan.collectPaths(knownSitesDestPath2), List.of(), Map.of("compression_level", Deflater.BEST_COMPRESSION)));
            panel.taskDeque.add(trialPlan.declareTask(new FeatureIndexTask(javaPath, gatkPath, knownSitesDestPath2, panel.indexPathFor(knownSitesDestPath2)), TaskKind.VCF_INDEX, "", TrialPlan.collectPaths(javaPath, gatkPath, knownSitesDestPath2), TrialPlan.collectPaths(panel.indexPathFor(knownSitesDestPath2)), List.of(), Map.of()));
        }

        // prepare tasks for each sample
        var samplesMap = PrepareTable.tableModelToGroup(panel.prepareTableModel);
        // Copied before the loop because the loop replaces each sample's file list with the gzip
        // destinations. The copy keeps the files as chosen in the table.
        final var originalInputs = VcfTrialQueue.copyInputs(samplesMap);
        // Insertion-ordered map of settings and fixed policy labels, handed to the run recorder at
        // the end; no step declared here reads it.
        final Map<String, Object> recordedRunParameters = new LinkedHashMap<>();
        recordedRunParameters.put("input_directory", Path.of(panel.directoryTextField.getText()));
        recordedRunParameters.put("paired_end", panel.pairedEndButton.isSelected());
        recordedRunParameters.put("samples", PipelineRunRecorder.readsBySample(samplesMap));
        recordedRunParameters.put("fastp_options", panel.preference.getFastpOptions());
        recordedRunParameters.put("parallel_requested", true);
        recordedRunParameters.put("automatic_retry", automaticRetry);
        if (continuationSource != null) {
            recordedRunParameters.put("continuation_source", continuationSource);
        }
        // Taken before the queue is built. On a retry it therefore shows the state the reused
        // policy carried over from earlier attempts.
        recordedRunParameters.put("retry_state", panel.retryPolicy.snapshot());
        recordedRunParameters.put("keep_intermediate_files", preserveWorkingFiles);
        recordedRunParameters.put(
                "reference_retention",
                "ask_at_final_cleanup_default_delete");
        recordedRunParameters.put("vcf_history_cleanup_version", 1);
        recordedRunParameters.put(
                "history_cleanup_policy",
                "archive_logs_and_metadata_then_retire_compatible_completed_trials");
        recordedRunParameters.put(
                "execution_order",
                "shared_preparation_then_each_sample_through_gatk");
        recordedRunParameters.put(
                "stop_policy",
                "retain_working_directory_after_confirmed_stop");
        recordedRunParameters.put("fastp", PipelineRunLog.file(fastpPath));
        recordedRunParameters.put("hisat2", PipelineRunLog.file(hisat2Path));
        recordedRunParameters.put("java", PipelineRunLog.file(javaPath));
        recordedRunParameters.put("gatk", PipelineRunLog.file(gatkPath));
        recordedRunParameters.put("gtf", PipelineRunLog.file(gtfPath));
        recordedRunParameters.put("dbsnp", PipelineRunLog.file(dbsnpVcfPath));
        // An unset known-sites file is recorded as an empty map rather than omitted, so this key
        // is always present.
        recordedRunParameters.put(
                "known_sites_1",
                panel.preference.getKnownSitesVcf1().isBlank()
                        ? Map.of()
                        : PipelineRunLog.file(Path.of(panel.preference.getKnownSitesVcf1())));
        recordedRunParameters.put(
                "known_sites_2",
                panel.preference.getKnownSitesVcf2().isBlank()
                        ? Map.of()
                        : PipelineRunLog.file(Path.of(panel.preference.getKnownSitesVcf2())));
        recordedRunParameters.put(
                "hisat2_index_selection",
                PipelineRunLog.file(hisat2IndexBasePath));
        var hisat2IndexFiles = new ArrayList<Map<String, Object>>();
        // The suffix follows the selected file: a name ending in .ht2l selects the large-index
        // parts, and anything else selects the .ht2 parts.
        var hisat2IndexSuffix =
                hisat2IndexBasePath.getFileName().toString().endsWith(".ht2l")
                        ? ".ht2l"
                        : ".ht2";
        // Records eight part files, each resolved beside the selected index file. For example,
        // basename idx with suffix .ht2 gives idx.1.ht2 through idx.8.ht2.
        for (int index = 1; index <= 8; index++) {
            hisat2IndexFiles.add(PipelineRunLog.file(
                    hisat2IndexBasePath.resolveSibling(
                            hisat2IndexBase + "." + index + hisat2IndexSuffix)));
        }
        recordedRunParameters.put("hisat2_index_parts", hisat2IndexFiles);
        recordedRunParameters.put(
                "in_memory_pause_resume",
                true);
        recordedRunParameters.put(
                "safe_stop_implemented",
                true);
        recordedRunParameters.put(
                "reference_source",
                "FASTA extracted by hisat2-inspect from selected HISAT2 index");
        // Each sample fills three lists that are appended in the order pre, mid, post. All of one
        // sample's steps are therefore queued before the next sample's.
        for (var entry : samplesMap.entrySet()) {
            // tasks for the sample
            var preTaskList = new ArrayList<PublishableTask>();
            var midTaskList = new ArrayList<AlignmentTask>();
            var postTaskList = new ArrayList<PublishableTask>();

            // get sample name
            final var name = entry.getKey();

            // tasks for gzipping
            var fastqList = new ArrayList<Path>();
            var gzipSrcList = new ArrayList<Path>();
            var gzipDestList = new ArrayList<Path>();
            // Plain files get a compressed copy under gzip, and files already ending in .gz are
            // used in place. Order is kept: for s1_R1.fastq and s1_R2.fastq.gz the list becomes
            // gzip/s1_R1.fastq.gz, then the original s1_R2.fastq.gz.
            for (var srcPath : entry.getValue()) {
                if (!srcPath.getFileName().toString().endsWith(".gz")) {
                    var destPath = Paths.get(
                            workingDirectoryString,
                            "gzip",
                            String.format("%s.gz", srcPath.getFileName().toString())
                    );
                    fastqList.add(destPath);
                    gzipSrcList.add(srcPath);
                    gzipDestList.add(destPath);
                } else {
                    fastqList.add(srcPath);
                }
            }
            // No gzip step is declared when every input is already compressed.
            if (!gzipSrcList.isEmpty()) {
                preTaskList.add(trialPlan.declareTask(new GzipTask(name, gzipSrcList, gzipDestList), TaskKind.GZIP, name, TrialPlan.collectPaths(gzipSrcList), TrialPlan.collectPaths(gzipDestList), List.of(), Map.of()));
            }
            // Rewrites the sample's entry in samplesMap, which is why originalInputs was copied
            // before the loop.
            entry.setValue(fastqList);

            // tasks for fastp
            var fastpOutputDirectoryPath = Paths.get(workingDirectoryString, "pre-alignment");
            // Trimmed reads keep their input file names under pre-alignment: one output per input,
            // in the same order. The JSON and HTML reports are named after the sample instead.
            var preAlignmentOutputList = fastqList.stream()
                    .map(path -> Paths.get(fastpOutputDirectoryPath.toString(), path.getFileName().toString()))
                    .collect(Collectors.toList());
            var jsonPath = Paths.get(fastpOutputDirectoryPath.toString(), String.format("%s.json", name));
            var htmlPath = Paths.get(fastpOutputDirectoryPath.toString(), String.format("%s.html", name));
            final boolean parallel = true;
            preTaskList.add(trialPlan.declareTask(new FastpTask(name, fastpPath, panel.preference.getFastpOptions(), fastqList, preAlignmentOutputList, jsonPath, htmlPath, parallel), TaskKind.FASTP, name,
                    TrialPlan.collectPaths(fastpPath, fastqList), TrialPlan.collectPaths(preAlignmentOutputList, jsonPath, htmlPath), List.of(), Map.of("options", panel.preference.getFastpOptions(), "parallel", parallel)));
            // The gzip copies are read only by fastp, so they are deleted right after the fastp
            // step.
            if (!preserveWorkingFiles && !gzipDestList.isEmpty()) {
                preTaskList.add(trialPlan.declareTask(new DeleteFileTask(gzipDestList.toArray(Path[]::new)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.pathList(gzipDestList.toArray(Path[]::new)), Map.of()));
            }

            // tasks for alignment
            var outputDir = Path.of(workingDirectoryString, "alignment");
            var midSamPath = Path.of(outputDir.toString(), String.format("%s.sam", name));
            var midTxtPath = Path.of(outputDir.toString(), String.format("%s.txt", name));
            // Aligns the trimmed reads against the selected index, producing a SAM file and a .txt
            // file named after the sample in the alignment folder.
            midTaskList.add(trialPlan.declareTask(new Hisat2Task(name, hisat2Path, hisat2IndexBasePath, preAlignmentOutputList, midSamPath, midTxtPath, parallel, true), TaskKind.HISAT2, name, TrialPlan.collectPaths(hisat2Path, TrialPlan.hisat2IndexFiles(hisat2IndexBasePath), preAlignmentOutputList), TrialPlan.collectPaths(midSamPath, midTxtPath), List.of(), Map.of("parallel", parallel, "isolated_temporary_files", true)));
            var bamPath = Path.of(outputDir.toString(), String.format("%s.bam", name));
            // The SAM path also goes in the third path list, where the delete steps list their
            // targets, so the plan treats the SAM as consumed here. The declared outputs include
            // the BAM index.
            midTaskList.add(trialPlan.declareTask(new Sam2BamTask(name, midSamPath, bamPath, false), TaskKind.SAM_TO_BAM, name, TrialPlan.collectPaths(midSamPath), TrialPlan.collectPaths(bamPath, panel.baiPathFor(bamPath)), TrialPlan.collectPaths(midSamPath), Map.of("compression_level", Deflater.BEST_COMPRESSION)));

            // tasks for variant discovery processing
            outputDir = Path.of(workingDirectoryString, "variant-discovery");
            var unmappedBamPath = Path.of(
                    outputDir.toString(),
                    String.format("%s.unmapped.bam", name)
            );
            // Builds an unmapped BAM from the same trimmed reads. That is why the trimmed FASTQ
            // files are deleted only after this step and not right after alignment.
            postTaskList.add(trialPlan.declareTask(
                    new FastqToSamTask(name, javaPath, gatkPath, refFilePath, preAlignmentOutputList, unmappedBamPath), TaskKind.UNMAPPED_BAM, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(refFilePath, Path.of(refFilePath + ".fai"), dictFilePath), preAlignmentOutputList), TrialPlan.collectPaths(unmappedBamPath), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(preAlignmentOutputList.toArray(Path[]::new)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.pathList(preAlignmentOutputList.toArray(Path[]::new)), Map.of()));
            }
            var bam2Path = Path.of(
                    outputDir.toString(),
                    String.format("%s.merged.bam", name)
            );
            // Combines the unmapped BAM with the aligned BAM. The aligned BAM is read here but is
            // deleted only at the very end of the sample's chain.
            postTaskList.add(trialPlan.declareTask(new MergeBamAlignmentTask(name, javaPath, gatkPath, refFilePath, unmappedBamPath, bamPath, bam2Path), TaskKind.MERGED_BAM, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(refFilePath, Path.of(refFilePath + ".fai"), dictFilePath), unmappedBamPath, TrialPlan.collectPaths(bamPath, panel.baiPathFor(bamPath))), TrialPlan.collectPaths(bam2Path, panel.baiPathFor(bam2Path)), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(unmappedBamPath), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(unmappedBamPath), Map.of()));
            }
            var bam3Path = Path.of(
                    outputDir.toString(),
                    String.format("%s.deduplicated.bam", name)
            );
            var metricsTxtPath = Path.of(
                    bam3Path.getParent().toString(),
                    String.format("%s.deduplicated.metrics", name)
            );
            // From here each stage reads the previous BAM and its index, and that previous BAM is
            // deleted right after. Apart from the aligned BAM, only the current stage's input and
            // output BAMs remain.
            postTaskList.add(trialPlan.declareTask(new MarkDuplicatesTask(name, javaPath, gatkPath, bam2Path, bam3Path, metricsTxtPath), TaskKind.MARK_DUPLICATES, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(bam2Path, panel.baiPathFor(bam2Path))), TrialPlan.collectPaths(TrialPlan.collectPaths(bam3Path, panel.baiPathFor(bam3Path)), metricsTxtPath), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(bam2Path, panel.baiPathFor(bam2Path)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(bam2Path, panel.baiPathFor(bam2Path)), Map.of()));
            }
            var bam4Path = Path.of(
                    outputDir.toString(),
                    String.format("%s.split.bam", name)
            );
            postTaskList.add(trialPlan.declareTask(new SplitNCigarReadsTask(name, javaPath, gatkPath, refFilePath, bam3Path, bam4Path), TaskKind.SPLIT_READS, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(refFilePath, Path.of(refFilePath + ".fai"), dictFilePath), TrialPlan.collectPaths(bam3Path, panel.baiPathFor(bam3Path))), TrialPlan.collectPaths(bam4Path, panel.baiPathFor(bam4Path)), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                // The duplicate metrics file is removed together with the deduplicated BAM and its
                // index.
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(bam3Path, panel.baiPathFor(bam3Path), metricsTxtPath), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(bam3Path, panel.baiPathFor(bam3Path), metricsTxtPath), Map.of()));
            }
            var tablePath = Path.of(outputDir.toString(), String.format("%s.recalibrated.table", name));
            // dbSNP is always present, and the known-sites copies are added only if configured;
            // with only the first set, the list has two entries. Each entry's index is declared as
            // an input too.
            var recalibrateKnowSites = Stream.of(dbSnpDestPath, knownSitesDestPath1, knownSitesDestPath2)
                    .filter(Objects::nonNull).collect(Collectors.toList());
            postTaskList.add(trialPlan.declareTask(
                    new BaseRecalibrationTask(name, javaPath, gatkPath, refFilePath, recalibrateKnowSites, bam4Path, tablePath), TaskKind.BQSR, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(refFilePath, Path.of(refFilePath + ".fai"), dictFilePath), recalibrateKnowSites, recalibrateKnowSites.stream().map(panel::indexPathFor).toList(), TrialPlan.collectPaths(bam4Path, panel.baiPathFor(bam4Path))), TrialPlan.collectPaths(tablePath), List.of(), Map.of()));
            var bam5Path = Path.of(
                    outputDir.toString(),
                    String.format("%s.%s", name, "aligned.duplicates_marked.recalibrated.bam")
            );
            postTaskList.add(trialPlan.declareTask(new ApplyBqsrTask(name, javaPath, gatkPath, refFilePath, bam4Path, tablePath, bam5Path), TaskKind.APPLY_BQSR, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(refFilePath, Path.of(refFilePath + ".fai"), dictFilePath), TrialPlan.collectPaths(bam4Path, panel.baiPathFor(bam4Path)), tablePath), TrialPlan.collectPaths(bam5Path, panel.baiPathFor(bam5Path)), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                // The recalibration table is deleted with the split BAM once the recalibrated BAM
                // has been written.
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(bam4Path, panel.baiPathFor(bam4Path), tablePath), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(bam4Path, panel.baiPathFor(bam4Path), tablePath), Map.of()));
            }
            // One HaplotypeCaller step per shard, with indices 1 to 6. Each reads its own
            // scattered interval list and writes name.hc.N.vcf.gz; the %04d directory format must
            // match what the scatter step produces.
            var vcfPaths = new ArrayList<Path>(scatterCount);
            for (int scatterIndex = 1; scatterIndex <= scatterCount; scatterIndex++) {
                var vcfPath = Path.of(outputDir.toString(), String.format("%s.hc.%d.vcf.gz", name, scatterIndex));
                vcfPaths.add(vcfPath);
                postTaskList.add(trialPlan.declareTask(new HaplotypeCallerTask(name, javaPath, gatkPath, refFilePath, dbSnpDestPath, Path.of(workingDirectoryString, "reference", "scatter", String.format("temp_%04d_of_%d", scatterIndex, scatterCount), "scattered.interval_list"), bam5Path, vcfPath), TaskKind.HAPLOTYPE_CALLER, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(refFilePath, Path.of(refFilePath + ".fai"), dictFilePath), TrialPlan.collectPaths(dbSnpDestPath, panel.indexPathFor(dbSnpDestPath)), Path.of(workingDirectoryString, "reference", "scatter", String.format("temp_%04d_of_%d", scatterIndex, scatterCount), "scattered.interval_list"), TrialPlan.collectPaths(bam5Path, panel.baiPathFor(bam5Path))), TrialPlan.collectPaths(vcfPath, panel.indexPathFor(vcfPath)), List.of(), Map.of()));
            }
            // The recalibrated BAM is deleted only after every shard call is queued, because every
            // shard reads it.
            if (!preserveWorkingFiles) {
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(bam5Path, panel.baiPathFor(bam5Path)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(bam5Path, panel.baiPathFor(bam5Path)), Map.of()));
            }
            var vcf2Path = Path.of(outputDir.toString(), String.format("%s.merged.vcf.gz", name));
            // Merges the shard VCFs. Every shard VCF and its index are listed as inputs, so this
            // step cannot be ordered before any shard.
            postTaskList.add(trialPlan.declareTask(new MergeVcfsTask(name, javaPath, gatkPath, vcfPaths, vcf2Path), TaskKind.MERGE_VCF, name, TrialPlan.collectPaths(javaPath, gatkPath, vcfPaths, vcfPaths.stream().map(panel::indexPathFor).toList()), TrialPlan.collectPaths(vcf2Path, panel.indexPathFor(vcf2Path)), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                // Removes twelve files for six shards, each VCF followed by its index.
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(vcfPaths.stream().flatMap(path -> Stream.of(path, panel.indexPathFor(path))).toArray(Path[]::new)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.pathList(vcfPaths.stream().flatMap(path -> Stream.of(path, panel.indexPathFor(path))).toArray(Path[]::new)), Map.of()));
            }
            var vcf3Path = Path.of(outputDir.toString(), String.format("%s.filtered.vcf.gz", name));
            postTaskList.add(trialPlan.declareTask(new VariantFiltrationTask(name, javaPath, gatkPath, refFilePath, vcf2Path, vcf3Path), TaskKind.FILTER_VCF, name, TrialPlan.collectPaths(javaPath, gatkPath, TrialPlan.collectPaths(refFilePath, Path.of(refFilePath + ".fai"), dictFilePath), TrialPlan.collectPaths(vcf2Path, panel.indexPathFor(vcf2Path))), TrialPlan.collectPaths(vcf3Path, panel.indexPathFor(vcf3Path)), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(vcf2Path, panel.indexPathFor(vcf2Path)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(vcf2Path, panel.indexPathFor(vcf2Path)), Map.of()));
            }
            var vcf4Path = Path.of(workingDirectoryString, "output-vcf", String.format("%s.vcf.gz", name));
            // Writes the final VCF into output-vcf using the shared version map. Its inputs
            // include the same four tool paths the version collector was given.
            postTaskList.add(trialPlan.declareTask(new VersionHeaderTask(name, versionMap, vcf3Path, vcf4Path), TaskKind.FINAL_VCF, name, TrialPlan.collectPaths(fastpPath, hisat2Path, javaPath, gatkPath, TrialPlan.collectPaths(vcf3Path, panel.indexPathFor(vcf3Path))), TrialPlan.collectPaths(vcf4Path, panel.indexPathFor(vcf4Path)), List.of(), Map.of()));
            if (!preserveWorkingFiles) {
                postTaskList.add(trialPlan.declareTask(new DeleteFileTask(vcf3Path, panel.indexPathFor(vcf3Path)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(vcf3Path, panel.indexPathFor(vcf3Path)), Map.of()));
            }

            // Reads only the final VCF and its index, and declares no outputs.
            postTaskList.add(trialPlan.declareTask(
                    new VcfRecordCounter(name, vcf4Path), TaskKind.COUNT, name, TrialPlan.collectPaths(vcf4Path, panel.indexPathFor(vcf4Path)), List.of(), List.of(), Map.of()));
            // the aligned BAM and its index are always deleted at the end
            postTaskList.add(trialPlan.declareTask(new DeleteFileTask(bamPath, panel.baiPathFor(bamPath)), TaskKind.DELETE, "", List.of(), List.of(), TrialPlan.collectPaths(bamPath, panel.baiPathFor(bamPath)), Map.of()));
            // Rows follow samplesMap order, and the four cells match the process column names set
            // at the start. The toCollection supplier below returns the existing panel deque, so
            // the three lists are appended to it rather than collected into a new deque.
            panel.processTableModel.addRow(new Object[]{name, new PreAlignmentStatus(), new AlignmentStatus(), new ProgressCountStatus()});

            // add to tasks
            Stream.of(preTaskList, midTaskList, postTaskList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toCollection(() -> panel.taskDeque));
        }

        // add task to delete intermediate directories
        if (!preserveWorkingFiles) {
            // Only gzip and variant-discovery are removed as whole directories; reference,
            // output-vcf, alignment and pre-alignment are not in this list.
            panel.taskDeque.add(trialPlan.declareTask(
                    new DeleteFileTask(
                            Stream.of("gzip", "variant-discovery")
                                    .map(directoryName -> Path.of(workingDirectoryString, directoryName))
                                    .toArray(Path[]::new)
                    ),
                    TaskKind.DELETE,
                    "",
                    List.of(),
                    List.of(),
                    TrialPlan.pathList(
                            Stream.of("gzip", "variant-discovery")
                                    .map(directoryName -> Path.of(workingDirectoryString, directoryName))
                                    .toArray(Path[]::new)
                    ),
                    Map.of()
            ));
        }

        // Samples that have a rejection reason but are not in samplesMap get a row after the real
        // samples, so they still appear in the process table.
        for (String rejectedSample : panel.runInvalidReasons.keySet()) {
            if (!samplesMap.containsKey(rejectedSample)) {
                panel.processTableModel.addRow(new Object[]{
                        rejectedSample,
                        new PreAlignmentStatus(),
                        new AlignmentStatus(),
                        new ProgressCountStatus()});
            }
        }

        // add task to write summary.txt
        panel.taskDeque.add(trialPlan.declareTask(new WriteProcessResultTask(panel.processTableModel, IntStream.range(0, panel.processTableModel.getColumnCount()).mapToObj(panel.processTableModel::getColumnName).collect(Collectors.toList()), Path.of(workingDirectoryString, "summary.txt")), TaskKind.SUMMARY, "", samplesMap.keySet().stream().map(sample -> Path.of(workingDirectoryString, "output-vcf", sample + ".vcf.gz")).toList(), TrialPlan.collectPaths(Path.of(workingDirectoryString, "summary.txt")), List.of(), Map.of()));

        // add task to write versions.log
        panel.taskDeque.add(trialPlan.declareTask(new WriteVersionLogTask(versionMap, Path.of(workingDirectoryString, "versions.log"), panel.preference.getFastpOptions()), TaskKind.VERSIONS, "", TrialPlan.collectPaths(fastpPath, hisat2Path, javaPath, gatkPath), TrialPlan.collectPaths(Path.of(workingDirectoryString, "versions.log")), List.of(), Map.of()));
        // The summary step lists output-vcf/<sample>.vcf.gz for each sample as its inputs, the
        // same name the final VCF step writes, so it ranks after every sample. The versions.log
        // step reuses the shared version map. This count covers the declared deque.
        panel.taskCount = panel.taskDeque.size();
        // The declared deque is validated against the plan before the session replaces it.
        TaskOrderValidator.validateTaskOrder(trialPlan, panel.taskDeque);
        panel.vcfSession = new VcfTrialQueue(trialPlan, panel.retryPolicy);
        panel.vcfSession.setOriginalInputs(originalInputs);
        panel.vcfSession.enableCleanup();
        panel.vcfSession.setKeepReferenceCheck(panel::confirmKeepReferenceData);
        // The session's queue replaces the declared one, and the count is taken again so taskCount
        // matches the deque that is stored.
        panel.taskDeque = panel.vcfSession.createQueue();
        panel.taskCount = panel.taskDeque.size();
        // The recorder gets the new working directory, the parameters gathered above, the final
        // deque, the plan and the session.
        panel.vcfRecording = new PipelineRunRecorder(
                panel.workingDirectory,
                recordedRunParameters,
                panel.taskDeque,
                trialPlan,
                panel.vcfSession);
        panel.markInvalidSamples();
        // The gate opens before the worker starts, so any start call from now on returns at the
        // first check.
        panel.executionGate.beginRun();
        panel.startWorker();
    }

}
