/*
 * Writes the run log for one FASTQ to VCF run. The constructor writes a RUN_STARTED event
 * describing inputs, recording version and process details, then plans every task once. Later
 * callers add tasks, start attempts and record checkpoint, validation and progress events through
 * the shared PipelineRunLog. The run ends with recordCompletion, which writes RUN_SUCCEEDED or
 * RUN_COMPLETED_WITH_EXCLUSIONS. Events whose loss would leave the run unverifiable go through
 * persistOrThrow, which turns a failed save into an undeclared IOException. recordEventFlag hands
 * the save result back to the caller instead.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.elvera.framework.rnaseq.pipeline.PipelineRunLog;
import jp.elvera.framework.rnaseq.task.PublishableTask;

/** Records the events of one FASTQ to VCF run in the run log. */
final class PipelineRunRecorder {
    private final PipelineRunLog runLog;
    private final boolean withCheckpoints;
    /**
     * Identity-based, so the same task object is planned only once, but two distinct objects that
     * are equal are both planned.
     */
    private final Set<PublishableTask> registered = Collections.newSetFromMap(new IdentityHashMap<>());

    PipelineRunRecorder(final Path directory, final Map<String, ?> runInputs,
            final Collection<PublishableTask> tasks) { this(directory, runInputs, tasks, null, null); }
    PipelineRunRecorder(final Path directory, final Map<String, ?> runInputs,
            final Collection<PublishableTask> tasks, final TrialPlan dependencies) {
        this(directory, runInputs, tasks, dependencies, null);
    }
    /**
     * The other constructors delegate here with null for the dependency plan, the checkpoint queue
     * or both.
     */
    PipelineRunRecorder(final Path directory, final Map<String, ?> runInputs,
            final Collection<PublishableTask> tasks, final TrialPlan dependencies,
            final VcfTrialQueue checkpoints) {
        runLog = new PipelineRunLog(directory);
        withCheckpoints = checkpoints != null;
        final Map<String, Object> startup = new LinkedHashMap<>(runInputs);
        startup.put("pipeline", "fastq-to-vcf");
        // Version 3 whenever checkpoints are given, otherwise 2 with a dependency plan and 1 with
        // neither; for example, dependencies present and checkpoints null gives 2.
        startup.put("vcf_recording_version", checkpoints != null ? 3 : dependencies == null ? 1 : 2);
        if (dependencies != null) {
            dependencies.describeTo(runLog);
            startup.put("dependency_plan", dependencies.planSummary());
            // Written only inside the dependency branch, so a run with checkpoints but no plan has
            // no checkpoint_store_connected entry.
            startup.put("checkpoint_store_connected", checkpoints != null);
        }
        // The queue gets this recorder before RUN_STARTED is written, so it can record events from
        // then on.
        if (checkpoints != null) checkpoints.setExecutionLog(this);
        startup.put("resume_implemented", checkpoints != null && checkpoints.isResumable());
        startup.put("build", PipelineRunLog.buildInformation());
        startup.put("process_id", ProcessHandle.current().pid());
        startup.put("process_started_at", ProcessHandle.current().info().startInstant()
                .map(Object::toString).orElse("unknown"));
        startup.put("output_publication", checkpoints == null
                ? "legacy_direct_outputs_not_independently_validated"
                : "independent_validation_tasks_after_producer_completion");
        runLog.event("RUN_STARTED", null, startup);
        // Plan tasks are registered before the extra collection, so a task present in both is
        // planned once, in plan order.
        if (dependencies != null)
            registerTasks(dependencies.getPlan().stream().map(planned -> planned.task).toList());
        registerTasks(tasks);
    }

    private synchronized void registerTasks(final Collection<PublishableTask> tasks) {
        final var added = new ArrayList<PublishableTask>();
        // Only tasks not seen before are passed to plan, so repeated calls never plan a task
        // twice.
        for (final var task : tasks) if (registered.add(task)) added.add(task);
        runLog.plan(added);
    }
    synchronized void addTasks(final Collection<PublishableTask> tasks) {
        registerTasks(tasks);
        // The count is the total registered so far, not just this call's additions.
        persistOrThrow(runLog.event("VCF_TASKS_REGISTERED", null,
                Map.of("registered_tasks", registered.size())));
    }

    /**
     * One record per sample, in the map's iteration order, with its read files kept in list order;
     * Map.of rejects a null sample or path list.
     */
    static List<Map<String, Object>> readsBySample(final Map<String, List<Path>> reads) {
        final var records = new ArrayList<Map<String, Object>>();
        reads.forEach((sample, paths) -> records.add(Map.of(
                "sample", sample,
                "reads_in_order", paths.stream().map(PipelineRunLog::file).toList())));
        return records;
    }
    RecordedAttempt startAttempt(final PublishableTask task) {
        return new RecordedAttempt(this, runLog.startAttempt(task));
    }
    void recordDirectoryCreated() { persistOrThrow(runLog.event("RUN_DIRECTORY_CREATED", null, Map.of())); }
    void completeRun() { recordCompletion(Map.of(), false); }

    void completeRunWith(final Map<String, String> invalid, final VcfTrialQueue checkpoints) {
        final Map<String, String> summary = new LinkedHashMap<>(invalid);
        // Checkpoint reasons are put last, so they replace an invalid-input reason with the same
        // sample key.
        if (checkpoints != null) summary.putAll(checkpoints.reportReasons());
        // no_valid_samples can be true only when checkpoints are given and every input has an
        // invalid-input report.
        recordCompletion(summary, checkpoints != null && checkpoints.allInputsReported());
    }

    void recordCompletion(final Map<String, String> invalid, final boolean noValidSamples) {
        final Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("completion_basis", withCheckpoints
                ? "all required outputs of non-skipped samples validated; checkpoints saved"
                : "legacy task queue exhausted; artifacts not independently validated");
        summary.put("invalid_samples", invalid.size());
        summary.put("skipped_invalid_samples", Map.copyOf(invalid));
        summary.put("no_valid_samples", noValidSamples);
        // RUN_SUCCEEDED only when no sample was excluded; any exclusion, even with noValidSamples
        // false, gives RUN_COMPLETED_WITH_EXCLUSIONS.
        persistOrThrow(runLog.event(invalid.isEmpty() ? "RUN_SUCCEEDED" : "RUN_COMPLETED_WITH_EXCLUSIONS",
                null, summary));
    }
    /**
     * Runs only after the event write; a false save aborts the caller with an IOException it does
     * not declare.
     */
    private static void persistOrThrow(final boolean saved) {
        if (!saved) {
            throw sneakyThrow(new IOException("Cannot persist FASTQ to VCF execution records. "
                    + "Analysis files are not independently validated."));
        }
    }
    void reportProgress(final List<String> messages) {
        for (final var message : messages) {
            runLog.message(null, "vcf_progress", new String[] {message});
        }
    }
    void recordEvent(final String eventName, final Map<String, ?> payload) {
        runLog.event(eventName, null, payload);
    }
    boolean recordEventFlag(final String eventName, final Map<String, ?> payload) {
        return runLog.event(eventName, null, payload);
    }
    void describeTask(final PublishableTask task, final String sample, final List<Path> inputs,
            final List<Path> outputs, final List<Path> deletions) {
        runLog.describe(task, sample, inputs, outputs, deletions);
    }
    void adoptCheckpoint(final PublishableTask task, final Map<String, Object> result,
            final Map<String, Object> validation, final Path trialDirectory) {
        runLog.event("VCF_CHECKPOINT_ADOPTED", task, Map.of(
                "source_trial", trialDirectory, "native_producer_executed", false));
        // Adoption is logged first, then success with zero duration, then the validation event, so
        // the log shows the checkpoint as the result's source.
        runLog.succeeded(task, result, 0L, false); validateTask(task, validation);
    }
    void validateTask(final PublishableTask task, final Map<String, Object> validation) {
        runLog.event("TASK_VALIDATED", task, validation);
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, and
        // the erased cast lets the checked exception propagate unchanged.
        throw (T) thrown;
    }
}
