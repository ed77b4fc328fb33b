/*
 * Builds and drives the ordered task queue for one variant-calling trial under the plan's root
 * directory, and checks each step's outputs before later steps depend on them. createQueue puts
 * the plan's directory task first, then a preparation task that takes the trial lease, opens the
 * checkpoint session and computes node signatures. A non-resumable queue is filled at creation
 * with per-node input checks, guards, producer tasks, validations and deletions. A resumable queue
 * gets those tasks from the preparation step, which plans the run against validated history. Nodes
 * share state through identity-keyed maps filled by guards and validations and read by cleanup and
 * final verification. The setters for cleanup and original inputs must run before createQueue, and
 * checkSession fails until preparation has run.
 */
package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;
import jp.elvera.framework.rnaseq.pipeline.PipelineRunLog;
import jp.elvera.framework.rnaseq.task.Hisat2Task;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.framework.rnaseq.task.Sam2BamTask;
import lombok.SneakyThrows;

/** Holds run-specific VCF queue state. */
final class VcfTrialQueue {
    /**
     * Every path check is bounded by this root, compared component by component with
     * Path.startsWith.
     */
    final Path trialDir;
    /**
     * The default answers false, so final verification deletes the reference directory unless a
     * caller installs another check.
     */
    KeepReferenceCheck keepReferenceCheck = () -> false;
    final TrialPlan plan;
    /**
     * Keyed by task identity, not equals; each value is a copy made by recordResult or by a reused
     * step, and validateOutput reads it as the producer's result.
     */
    final TaskListener taskListener; final Map<PublishableTask, Map<String, Object>> taskResults = new IdentityHashMap<>();
    /**
     * parentIdentities and createdDirectories are written by ParentDirectoryGuard and read by
     * cleanupTask. reservedPaths lists the only directories a guard may create. validationResults
     * and outputFiles are filled by registerOutputs, with outputFiles keyed by normalized absolute
     * path and kept in insertion order.
     */
    final Map<PlanNode, List<Map<String, Object>>> taskRecords = new IdentityHashMap<>(); final Map<PlanNode, Map<Path, DirectoryIdentity>> parentIdentities = new IdentityHashMap<>(); final Map<PlanNode, List<Path>> createdDirectories = new IdentityHashMap<>(); final Set<Path> reservedPaths = new HashSet<>(); final Map<PlanNode, Map<String, Object>> validationResults = new IdentityHashMap<>(); final Map<Path, Map<String, Object>> outputFiles = new LinkedHashMap<>(); final Map<Path, Map<String, Object>> expectedFiles = new LinkedHashMap<>();
    /**
     * Every PlannedTask adds itself here when constructed, so setExecutionLog can describe tasks
     * built before a log existed; signatures stay null until preparation computes them once.
     */
    final List<PlannedTask> internalTasks = new ArrayList<>(); Map<PlanNode, String> signatures; boolean keepReference;
    /**
     * retainedReasons maps each undeletable intermediate to its truncated error text. Once
     * cleanupTask sets deferredFailure, canCleanUp answers false for the rest of the run.
     * ownerToken is read from the trial directory during preparation and compared against the
     * owner file by every checkSession call.
     */
    private boolean queueCreated; private volatile String deferredFailure; final Map<Path, String> retainedReasons = new LinkedHashMap<>(); final boolean resumable; RetryFacade retryPolicy; String ownerToken; PipelineRunRecorder executionLog; CheckpointSession checkpointSession; final HistoryVerifier historyVerifier;
    final PathAction cleanupPolicy;
    /**
     * outputPlan stays null until a resumable preparation decides the steps, and its presence also
     * stops a second preparation from queuing again. pendingTasks is the same deque createQueue
     * returns, so later appends and removals change the caller's queue.
     */
    volatile TrialLease checkpointWriter; Boolean deferredFlag; OutputPlan outputPlan; Deque<PublishableTask> pendingTasks; volatile int plannedSteps; volatile boolean finalVerified;
    /**
     * originalInputs is empty by default, which means no FastqInputTask is queued and
     * allInputsReported answers false.
     */
    boolean cleanupConfigured; OutputListener cleanupHandler = (i, p) -> { }; Map<String, List<Path>> originalInputs = Map.of();
    /**
     * Keyed by sample name; a sample with a report is excluded from later steps, from completion
     * checks and from history selection.
     */
    final Map<String, JsonObject> validationReports = new LinkedHashMap<>();
    /** Replaces the check whether the reference data is kept. */
    void setKeepReferenceCheck(KeepReferenceCheck checker) { keepReferenceCheck = Objects.requireNonNull(checker); }
    /**
     * The error text is cut to at most 4096 characters, so a 5000-character message keeps its
     * first 4096. The event is logged only when an execution log is set, while the warning is
     * always written and the run goes on.
     */
    private void recordRetainedIntermediate(Path path, IOException error) { String text = error.toString(); String reason = text.substring(0, Math.min(4096, text.length())); retainedReasons.put(path, reason); if (executionLog != null) executionLog.recordEvent("VCF_INTERMEDIATE_CLEANUP_DEFERRED", Map.of("path", path, "reason", reason)); Logger.getLogger(VcfTrialQueue.class.getName()).warning("Intermediate retained; continuing analysis: " + path + ": " + reason); }
    /**
     * Only paths that still exist, without following links, are listed, so an intermediate removed
     * later drops out of the report.
     */
    final List<Map<String, Object>> listRetainedFailures() { return retainedReasons.entrySet().stream().filter(e -> Files.exists(e.getKey(), LinkOption.NOFOLLOW_LINKS)).map(e -> Map.<String, Object>of("path", e.getKey(), "reason", e.getValue())).toList(); }
    /** Enables cleanup; must be called before the queue is created. */
    void enableCleanup() { if (queueCreated) throw new IllegalStateException("Cleanup must be configured before queue creation"); cleanupConfigured = true; }
    /**
     * The handler is used only when cleanup is configured, and FinalVerificationTask passes it to
     * the history archiver.
     */
    void setCleanupHandler(OutputListener handler) { cleanupHandler = handler; }
    /** Sets the original inputs per sample; must be called before the queue is created. */
    void setOriginalInputs(Map<String, List<Path>> inputs) { if (queueCreated) throw new IllegalStateException("Original inputs must be set before creating the queue"); originalInputs = copyInputs(inputs); }
    /**
     * Sample order is kept, each path list is copied with List.copyOf, which rejects null
     * elements, and the outer map is wrapped read-only, so later changes to the caller's map are
     * not seen.
     */
    static Map<String, List<Path>> copyInputs(Map<String, List<Path>> inputs) { Map<String, List<Path>> copy = new LinkedHashMap<>(); inputs.forEach((sample, paths) -> copy.put(sample, List.copyOf(paths))); return Collections.unmodifiableMap(copy); }
    int validationReportCount() { return validationReports.size(); }
    /** Reports whether every sample with original inputs has a validation report. */
    boolean allInputsReported() { return !originalInputs.isEmpty() && validationReports.keySet().containsAll(originalInputs.keySet()); }
    /**
     * Every report here comes from FastqInputTask, which always sets a "reason" string, so
     * getAsString has a value for each sample.
     */
    Map<String, String> reportReasons() { Map<String, String> reasons = new LinkedHashMap<>(); validationReports.forEach((sample, report) -> reasons.put(sample, report.get("reason").getAsString())); return reasons; }
    /** Reports whether the path is an output of a node whose sample has a validation report. */
    private boolean isOutputRetained(Path path) { return plan.getPlan().stream().anyMatch(node -> validationReports.containsKey(node.sample) && node.outputs.contains(path)); }
    /** Creates a non-resumable queue without a task listener. */
    VcfTrialQueue(TrialPlan plan) { this(plan, t -> { }); }
    /** Creates a non-resumable queue with a task listener. */
    VcfTrialQueue(TrialPlan plan, TaskListener listener) { this(plan, listener, false, null); }
    /** Creates a resumable queue with a retry policy. */
    VcfTrialQueue(TrialPlan plan, RetryFacade retries, HistoryVerifier verifier) { this(plan, t -> { }, verifier); retryPolicy = retries; }
    /** Creates a resumable queue with a retry policy and no history verifier. */
    VcfTrialQueue(TrialPlan plan, RetryFacade retries) { this(plan, true); retryPolicy = retries; }
    /** Creates a queue without a retry policy; the caller chooses whether it is resumable. */
    VcfTrialQueue(TrialPlan plan, boolean useResume) { this(plan, t -> { }, useResume, null); }
    /** Creates a resumable queue with a task listener. */
    VcfTrialQueue(TrialPlan plan, TaskListener listener, HistoryVerifier verifier) { this(plan, listener, true, verifier); }
    /** Creates a resumable queue with a task listener and a path action. */
    VcfTrialQueue(TrialPlan plan, TaskListener listener, HistoryVerifier verifier, PathAction checkpoint) { this(plan, listener, true, verifier, checkpoint); }
    /** Creates a queue with a no-op path action. */
    private VcfTrialQueue(TrialPlan plan, TaskListener listener, boolean useResume, HistoryVerifier verifier) { this(plan, listener, useResume, verifier, p -> { }); }
    /** Creates a queue and reserves the trial's stage directories and output parents. */
    private VcfTrialQueue(TrialPlan plan, TaskListener listener, boolean useResume, HistoryVerifier verifier, PathAction checkpoint) {
        // The trial root is taken from the plan once, so every path check below is tied to that
        // plan's root.
        this.plan = plan; this.trialDir = plan.getRoot(); this.taskListener = listener; this.resumable = useResume;
        historyVerifier = verifier;
        cleanupPolicy = checkpoint;
        // The six stage directories are reserved even when no output lies under them, so a guard
        // may create them.
        for (String name : List.of("reference", "gzip", "pre-alignment", "alignment", "variant-discovery", "output-vcf")) reservedPaths.add(trialDir.resolve(name));
        // Reserves every ancestor of each output that lies strictly inside the trial root. For
        // example, root/alignment/s1/a.bam reserves root/alignment/s1 and root/alignment but not
        // root itself, and an output outside the root reserves nothing.
        for (PlanNode node : plan.getPlan()) for (Path path : node.outputs) {
            Path parent = path.getParent();
            while (parent != null && parent.startsWith(trialDir) && !parent.equals(trialDir)) { reservedPaths.add(parent); parent = parent.getParent(); }
        }
    }

    /** Builds the task queue from the plan; may only be called once. */
    Deque<PublishableTask> createQueue() {
        // A second call would rebuild pendingTasks and drop the deque tasks already refer to.
        if (queueCreated) throw new IllegalStateException("VCF queue already created");
        // Once queueCreated is set, enableCleanup and setOriginalInputs refuse to run.
        queueCreated = true; pendingTasks = new ArrayDeque<>();
        boolean directoryAdded = false;
        // The plan must hold exactly one DIRECTORY node and it must come before every other node;
        // otherwise creation fails with IllegalStateException.
        for (PlanNode node : plan.getPlan()) {
            if (node.kind == TaskKind.DIRECTORY) {
                if (directoryAdded) throw new IllegalStateException("Multiple directory preparations");
                // The plan's own directory task runs first, and the preparation task right after
                // it takes the lease and opens the checkpoint session that later tasks check.
                pendingTasks.add(node.task);
                pendingTasks.add(new DirectoryPreparationTask(this));
                directoryAdded = true;
            } else {
                if (!directoryAdded) throw new IllegalStateException("VCF directory preparation must come first");
                // A resumable queue holds back the other nodes here, because the preparation task
                // decides later whether each one runs, is reused or is omitted.
                if (!resumable) enqueueTasks(pendingTasks, node);
            }
        }
        if (!resumable) {
            pendingTasks.add(new FinalVerificationTask(this));
            // The input summary is queued only for a sealed plan, and always after final
            // verification.
            if (plan.isSealed()) pendingTasks.add(new InputCompletionTask(this));
        }
        // For a resumable queue the count is computed from the plan, because the queue is not yet
        // filled. The ternary binds looser than +, so a DELETE node counts 1 and any other node
        // counts 2, plus 1 if it writes files and 1 if it has deletions. For example, a plan with
        // a directory node, one DELETE node and one file-producing node with deletions gives 3 + 1
        // + 4 = 8. A non-resumable queue counts its actual tasks.
        plannedSteps = resumable
                ? 3 + plan.getPlan().stream().filter(node -> node.kind != TaskKind.DIRECTORY).mapToInt(node -> node.kind == TaskKind.DELETE ? 1 : 2
                        + (isFileProducing(node) ? 1 : 0) + (node.deletions.isEmpty() ? 0 : 1)).sum()
                : pendingTasks.size();
        return pendingTasks;
    }

    /** Adds the tasks for one plan node: its guard, the task itself, validation and deletion. */
    private void enqueueTasks(Deque<PublishableTask> queue, PlanNode node) {
        // A DELETE node gets only its deletion task: no guard, no producer run and no validation.
        if (node.kind == TaskKind.DELETE) { queue.add(new DeleteTask(this, node, node.deletions)); return; }
        // The input check precedes the fastp node's guard only when original inputs were given for
        // that sample, so an invalid sample can be removed before fastp reads it.
        if (node.kind == TaskKind.FASTP && originalInputs.containsKey(node.sample)) queue.add(new FastqInputTask(this, node));
        queue.add(new ParentDirectoryGuard(this, node));
        queue.add(node.task);
        // Validation follows the producer directly, and deletion comes only after it, so inputs
        // needed by a validator are still present when it runs.
        if (isFileProducing(node)) queue.add(new OutputValidationTask(this, node));
        if (!node.deletions.isEmpty()) queue.add(new DeleteTask(this, node, node.deletions));
    }
    /** Returns the root directory of this trial. */
    Path getTrialDir() { return trialDir; }
    /**
     * A DeleteTask yields null even though it carries a node, so retry handling never treats a
     * deletion as a planned step.
     */
    PlanNode findPlan(PublishableTask task) {
        return task instanceof DeleteTask ? null
                : task instanceof PlannedTask planned ? planned.plan : plan.getNode(task);
    }
    boolean hasPlan(PublishableTask task) { return plan.getNode(task) != null; }
    /** Returns the number of threads a task is planned to use. */
    int threadsFor(PublishableTask task) {
        // Hisat2 and Sam2Bam tasks report their own thread settings; every other task counts as
        // one thread.
        if (task instanceof Hisat2Task hisat) return hisat.plannedThreadCount();
        return task instanceof Sam2BamTask bam ? bam.getCompressionThreads() : 1;
    }
    /** Applies the retry policy's thread settings to a task and records them before it runs. */
    @SneakyThrows
    void prepareRetry(PublishableTask task) {
        // Without a retry policy nothing is adjusted, and input checks are never retried.
        if (retryPolicy == null || task instanceof FastqInputTask) return;
        PlanNode node = findPlan(task);
        // Nodes without a retry key keep their default settings and use no retry budget.
        if (RetryFacade.keyOf(node) == null) return;
        if (task instanceof Hisat2Task hisat) {
            // The thread count comes from the policy for this aligner mode, with the high-speed
            // setting passed as its fallback.
            hisat.setThreadsForNextAttempt(retryPolicy.lookupCount(AlignerMode.HISAT2, ThreadModeController.highSpeedThreads()));
            // A failed log write aborts the task through a sneaky IOException before the aligner
            // starts, so no attempt runs with unrecorded settings.
            if (!executionLog.recordEventFlag("HISAT2_MODE_SELECTED", Map.of("threads", hisat.plannedThreadCount()))) throw new IOException("Cannot record HISAT2 execution settings");
        }
        if (task instanceof Sam2BamTask bam) {
            bam.setCompressionThreads(retryPolicy.lookupCount(AlignerMode.BAM, Sam2BamTask.defaultCompressionThreads()));
            if (!executionLog.recordEventFlag("BAM_MODE_SELECTED", Map.of("threads", bam.getCompressionThreads()))) throw new IOException("Cannot record BAM execution settings");
        }
        // The attempt is counted before the budget snapshot is written, so the logged state
        // already includes this start.
        retryPolicy.startedAttempts(node);
        if (!executionLog.recordEventFlag("AUTO_RETRY_STATE", retryPolicy.snapshot())) throw new IOException("Cannot record VCF retry budget; analysis has not started");
    }
    /** Reports whether resume omitted a planned output step. */
    boolean isOmitted(TaskKind kind, String sample) { return outputPlan != null && outputPlan.steps().stream().anyMatch(step -> step.node().kind == kind && step.node().sample.equals(sample) && step.action() == StepAction.OMIT); }
    /** Reports whether this queue is resumable. */
    boolean isResumable() { return resumable; }
    /** Returns the number of planned steps. */
    int getPlannedSteps() { return plannedSteps; }
    /** Reports whether a checkpoint writer is active. */
    boolean hasCheckpointWriter() { return checkpointWriter != null; }
    @SneakyThrows
    void verifyFinal() {
        // Thrown sneakily, so callers see an IOException even though the method declares none; it
        // stops throwing only after FinalVerificationTask sets the flag.
        if (!finalVerified) throw new IOException("Final VCF verification has not completed");
    }
    void closeCheckpoint() {
        // The volatile field is read once into a local, so the null check and the close act on the
        // same lease.
        TrialLease writer = checkpointWriter;
        if (writer != null) {
            writer.close();
            checkpointWriter = null;
        }
    }
    private HistoryResumer createHistoryResumer(ProcessTaskBase base) {
        // Without a verifier the task's own resumer is used; otherwise a resumer is built around
        // the verifier and publishes its messages through the calling task.
        return historyVerifier == null ? base.createHistoryResumer(plan)
                : new HistoryResumer(plan, historyVerifier, s -> base.publishMessage(s));
    }
    /**
     * Tasks created before the log existed are described now, so the log covers every internal
     * task.
     */
    void setExecutionLog(PipelineRunRecorder recorder) { executionLog = recorder; for (PlannedTask task : internalTasks) logTask(task); }
    /**
     * A task with no node is described with an empty sample. Validation tasks list their node's
     * inputs and outputs, guards list the inputs, deletion tasks list the paths to delete, and
     * other tasks list none.
     */
    private void logTask(PlannedTask task) { if (executionLog != null) executionLog.describeTask(task, task.plan == null ? "" : task.plan.sample, task instanceof OutputValidationTask ? TrialPlan.collectPaths(task.plan.inputs, task.plan.outputs) : task instanceof ParentDirectoryGuard ? task.plan.inputs : List.of(), List.of(), task instanceof DeleteTask delete ? delete.paths : List.of()); }
    /** Stores a copy of a planned task's result. */
    synchronized void recordResult(PublishableTask task, Map<String, Object> summary) { if (plan.getNode(task) != null) taskResults.put(task, new LinkedHashMap<>(summary)); }
    /** Puts a task back at the front of the queue, preceded by its parent-directory guard when it produces outputs. */
    void requeueDeferred(Deque<PublishableTask> queue, PublishableTask task) {
        // Once a cleanup failure is recorded, or the checkpoint state forbids cleanup, a task
        // cannot be requeued in this trial.
        if (!canCleanUp()) throw new IllegalStateException("Deferred cleanup requires a new trial");
        // The task is pushed first and its guard after it, so the guard ends up at the front and
        // runs before the task; plannedSteps grows by one for each entry added.
        queue.addFirst(task);
        plannedSteps++;
        PlanNode node = plan.getNode(task);
        // Directory and deletion nodes write no guarded outputs, so they are requeued alone.
        if (node != null && node.kind != TaskKind.DIRECTORY && node.kind != TaskKind.DELETE) {
            queue.addFirst(new ParentDirectoryGuard(this, node));
            plannedSteps++;
        }
    }

    /** Returns the planned task behind an internal task, or the task itself. */
    PublishableTask unwrapTask(PublishableTask task) {
        // Deletion tasks map to no planned task; other internal tasks map to their node's task, or
        // to null when they serve no node.
        if (task instanceof DeleteTask) return null;
        return task instanceof PlannedTask planned
                ? planned.plan == null ? null : planned.plan.task : task;
    }
    /** Returns the task whose result should be reported, or null when it is reported elsewhere. */
    PublishableTask resolveSourceTask(PublishableTask task) {
        // A validation, fresh or reused, reports the producer task's result, because the
        // validation is what confirms it.
        if (task instanceof OutputValidationTask validation) return validation.plan.task;
        if (task instanceof DeferredValidationTask deferred) return deferred.plan.task;
        if (task instanceof PlannedTask) return null;
        PlanNode node = plan.getNode(task);
        // A file-producing plan task returns null because its validation reports it; tasks that
        // write no checked files report themselves.
        return node != null && isFileProducing(node) ? null : task;
    }
    /**
     * Synchronized with recordResult, so a validation task reads a complete copy of its producer's
     * result.
     */
    synchronized Map<String, Object> resultFor(PublishableTask task, Map<String, Object> direct) {
        if (task instanceof OutputValidationTask validation) return taskResults.get(validation.plan.task);
        return task instanceof DeferredValidationTask deferred ? taskResults.get(deferred.plan.task) : direct;
    }
    /** Reports whether every required file-producing node has been validated. */
    boolean isComplete() {
        // A resumable queue is never complete before its output plan exists. Nodes of excluded
        // samples and omitted steps are skipped; every other file-producing node must have a
        // registered validation. Shared nodes keep their sample value, which is not a report key,
        // so they stay required.
        return (!resumable || outputPlan != null) && plan.getPlan().stream()
                .filter(VcfTrialQueue::isFileProducing)
                .filter(n -> !validationReports.containsKey(n.sample))
                .filter(n -> outputPlan == null || outputPlan.stepFor(n).action() != StepAction.OMIT)
                .allMatch(validationResults::containsKey);
    }
    /** Permits cleanup only when no cleanup was deferred and the checkpoint state allows it. */
    boolean canCleanUp() { return deferredFailure == null && (!resumable || ownerToken == null || checkpointWriter != null || finalVerified); }
    @SneakyThrows
    void validateCompletion() {
        // Ownership is confirmed before any file is read, so a trial taken over by another owner
        // fails here rather than being checked.
        checkSession();
        if (!isComplete()) throw new IOException("VCF queue finished without all required validations");
        // Outputs under any planned deletion path are skipped, because those intermediates are
        // expected to be gone.
        List<Path> excluded = plan.getPlan().stream().flatMap(node -> node.deletions.stream()).toList();
        // Without an output plan every file-producing node's outputs must remain; with one, the
        // plan decides which outputs are retained.
        List<Path> retainedOutputs = outputPlan == null ? plan.getPlan().stream().filter(VcfTrialQueue::isFileProducing)
                .flatMap(node -> node.outputs.stream()).toList() : outputPlan.retainedOutputs();
        for (Path output : retainedOutputs) {
            // Outputs of excluded samples and deleted intermediates are skipped, and reference
            // outputs are skipped only while keepReference is set.
            if (isOutputRetained(output) || excluded.stream().anyMatch(output::startsWith)
                    || keepReference && output.startsWith(trialDir.resolve("reference"))) continue;
            // The output's directory chain must still be real directories inside the trial before
            // the file is fingerprinted.
            checkTrialPath(output.getParent());
            Map<String, Object> expected = outputFiles.get(output);
            // A missing registration fails just like a changed fingerprint, so every retained
            // output must have been validated in this run.
            if (expected == null || !sameArtifact(PipelineArtifactChecks.fingerprint(output), expected))
                throw new IOException("Retained output changed or is missing at completion: " + output);
        }
    }
    private static boolean isFileProducing(PlanNode node) {
        // Directory, versions, count, summary and deletion nodes write no files that are
        // validated; every other kind does.
        return switch (node.kind) { case DIRECTORY, VERSIONS, COUNT, SUMMARY, DELETE -> false; default -> true; };
    }
    void cleanupTask(PublishableTask task) {
        try {
            PlanNode node = plan.getNode(task);
            // Internal tasks, tasks outside the plan and the directory node use their own cleanup;
            // only planned producers go through the guarded removal below.
            if (task instanceof PlannedTask || node == null || node.kind == TaskKind.DIRECTORY) { task.cleanup(); return; }
            checkSession();
            // The guard records these identities; a node whose guard never ran has none, and
            // nothing is deleted.
            Map<Path, DirectoryIdentity> parents = parentIdentities.get(node);
            if (parents == null) throw new IOException("No output reservation; files retained");
            // Verify the reserved parent directories are unchanged before deleting anything.
            for (var parent : parents.entrySet()) {
                requireSafeDirectory(parent.getKey());
                // A parent that was replaced since the guard ran, with a different file key or
                // creation time, stops cleanup before any deletion.
                if (!parent.getValue().equals(captureIdentity(parent.getKey())))
                    throw new IOException("Output parent identity changed; files retained");
            }
            // Every existing output is checked before any is deleted, so one unsafe output
            // prevents all deletions for the node.
            for (Path output : node.outputs) if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
                checkTrialPath(output.getParent());
                requireSafeFile(output);
            }
            for (Path output : node.outputs) {
                // Session and path are checked again right before each delete, because ownership
                // or the tree may change between the two passes.
                checkSession();
                if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
                    checkTrialPath(output.getParent());
                    requireSafeFile(output);
                    Files.delete(output);
                }
            }
            // Remove only empty directories created by this reservation, deepest first.
            List<Path> created = createdDirectories.getOrDefault(node, List.of()).stream()
                    .sorted(Comparator.comparingInt(Path::getNameCount).reversed()).toList();
            for (Path directory : created) {
                if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) continue;
                checkSession();
                checkTrialPath(directory);
                try (var entries = Files.list(directory)) {
                    // Only empty directories are removed; a directory that still holds anything is
                    // kept.
                    if (entries.findAny().isEmpty()) Files.delete(directory);
                }
            }
        } catch (IOException e) {
            // Any failure is kept as deferredFailure, which makes canCleanUp false, and
            // String.valueOf turns a null message into "null" so the field is never null after a
            // failure.
            deferredFailure = String.valueOf(e.getMessage());
            Logger.getLogger(VcfTrialQueue.class.getName()).warning(
                    "VCF writers stopped, but output cleanup is deferred; files retained: " + deferredFailure);
        }
    }
    @SuppressWarnings("unchecked")
    private void registerOutputs(PlanNode node, Map<String, Object> summary) {
        // Each file record is keyed by its normalized absolute path, and a later record for the
        // same path replaces the earlier one.
        for (Map<String, Object> file : (List<Map<String, Object>>) summary.get("files")) outputFiles.put(Path.of(file.get("path").toString()).toAbsolutePath().normalize(), file);
        validationResults.put(node, summary);
    }
    @SneakyThrows
    Map<String, Object> validateOutput(PlanNode node) {
        // The producer's recorded result is required; without it no kind is validated.
        List<Path> files = node.outputs; Map<String, Object> producer = taskResults.get(node.task);
        if (producer == null) throw new IOException("No producer result");
        // The reference FASTA and dictionary are the first output of the first node of each kind,
        // or null when the plan has none.
        Path fasta = findFirstPath(TaskKind.FASTA);
        Path dict = findFirstPath(TaskKind.DICTIONARY);
        return switch (node.kind) {
            case FASTP -> PipelineArtifactChecks.validate("FastpTask", node.inputs, files, producer);
            case HISAT2 -> PipelineArtifactChecks.validate("Hisat2Task", node.inputs, files, producer);
            case GZIP -> PipelineArtifactChecks.validate("GzipTask", node.inputs, files, producer);
            // The BAM's record count must equal the count in its input SAM's validation, so that
            // SAM must already be validated; a missing validation fails the same way as a
            // mismatch.
            case SAM_TO_BAM -> { Map<String, Object> checked = OutputValidator.validateBam(files.get(0), files.get(1), false); Map<String, Object> input = findValidation(node.inputs.getFirst()); if (input == null || ((Number) input.get("records")).longValue() != ((Number) checked.get("records")).longValue()) throw new IOException("SAM/BAM record counts differ"); yield checked; }
            case MERGED_BAM, SPLIT_READS, APPLY_BQSR -> OutputValidator.validateBam(files.get(0), files.get(1), false);
            case MARK_DUPLICATES -> {
                // The BAM summary is copied into a mutable map so that the metrics file list and
                // metrics summary can be added to it.
                Map<String, Object> checked = new LinkedHashMap<>(OutputValidator.validateBam(files.get(0), files.get(1), false));
                Map<String, Object> metrics = PreparationArtifactValidator.validateDuplicationMetrics(files.get(2));
                List<Object> all = new ArrayList<>((List<?>) checked.get("files"));
                all.addAll((List<?>) metrics.get("files"));
                checked.put("files", all); checked.put("metrics", metrics); yield checked;
            }
            // Each fastp node of the same sample must report readsAfterFiltering equal to the
            // BAM's record count; for example, 1000 filtered reads against 999 BAM records fails.
            // When the sample has no fastp node, no count is compared.
            case UNMAPPED_BAM -> { Map<String, Object> checked = OutputValidator.validateBam(files.getFirst(), null, true); for (PlanNode fastp : plan.getPlan()) if (fastp.kind == TaskKind.FASTP && fastp.sample.equals(node.sample)) { Map<String, Object> source = taskResults.get(fastp.task); if (source == null || !(source.get("readsAfterFiltering") instanceof Number n) || n.longValue() != ((Number) checked.get("records")).longValue()) throw new IOException("Filtered FASTQ/unmapped BAM read counts differ"); } yield checked; }
            // The index is checked against the node's last input, which is the VCF it indexes.
            case VCF_INDEX -> OutputValidator.validateVcf(node.inputs.getLast(), files.getFirst());
            case HAPLOTYPE_CALLER, MERGE_VCF, FILTER_VCF, FINAL_VCF -> OutputValidator.validateVcf(files.get(0), files.get(1));
            case FASTA -> PreparationArtifactValidator.describeFasta(files.getFirst());
            // Dictionary and FAI checks use the FASTA's registered validation, which is null if
            // the FASTA has not been validated yet.
            case DICTIONARY -> PreparationArtifactValidator.validateDictionary(fasta, files.getFirst(), findValidation(fasta));
            case FAI -> PreparationArtifactValidator.validateFai(fasta, files.getFirst(), findValidation(fasta));
            case BED -> PreparationArtifactValidator.validateBed(files.getFirst(), dict);
            case INTERVALS -> PreparationArtifactValidator.validateIntervals(files.getFirst(), dict);
            // The number of scatter outputs is passed as the expected count, checked against the
            // dictionary and the last input.
            case SCATTER -> PreparationArtifactValidator.validateScatter(node.inputs.getLast(), files, dict, files.size());
            case BQSR -> PreparationArtifactValidator.validateBqsrReport(files.getFirst());
            case COMPRESSION -> PreparationArtifactValidator.validateCompression(node.inputs.getFirst(), files.getFirst());
            // Kinds without a validator, including the non-file kinds, fail instead of passing
            // unchecked.
            default -> throw new IOException("No independent VCF validator for " + node.kind);
        };
    }
    private Path findFirstPath(TaskKind kind) { return plan.getPlan().stream().filter(n -> n.kind == kind && !n.outputs.isEmpty()).map(n -> n.outputs.get(0)).findFirst().orElse(null); }
    /**
     * Returns the first registered validation among nodes that output the file, or null when none
     * is registered.
     */
    private Map<String, Object> findValidation(Path file) { return plan.getPlan().stream().filter(n -> n.outputs.contains(file)).map(validationResults::get).filter(Objects::nonNull).findFirst().orElse(null); }
    /** Verifies the checkpoint lease, the session state and the trial's owner file. */
    @SneakyThrows
    final void checkSession() {
        // The lease's own ownership check runs first, when a lease is held.
        if (checkpointWriter != null) checkpointWriter.verifyOwnership();
        // All three values are set by the preparation task, so any call before it has run fails.
        if (ownerToken == null || checkpointSession == null || signatures == null) throw new IOException("VCF checkpoint session not initialized");
        requireSafeDirectory(trialDir);
        Path owner = trialDir.resolve(".subio-directory-owner");
        requireSafeFile(owner);
        // The owner file must be a regular file whose trimmed content matches the token read at
        // preparation; otherwise another owner has taken the trial.
        if (!ownerToken.equals(Files.readString(owner).trim())) throw new IOException("Trial ownership changed; files retained");
    }
    /**
     * The path must lie under the trial root, and it and each ancestor up to and including the
     * root must be a real directory. For example, root/alignment/s1 checks s1, alignment and root,
     * while a sibling such as rootX fails the component-wise prefix test.
     */
    private void checkTrialPath(Path path) throws IOException { if (!path.startsWith(trialDir)) throw new IOException("Path outside VCF trial"); Path directory = path; while (directory != null && directory.startsWith(trialDir)) { requireSafeDirectory(directory); directory = directory.getParent(); } }
    /**
     * Attributes are read without following links, so a symbolic link is reported as a link and
     * rejected.
     */
    private static void requireSafeDirectory(Path path) throws IOException { BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); if (!attributes.isDirectory() || attributes.isSymbolicLink() || attributes.isOther()) throw new IOException("Unsafe trial directory: " + path); }
    private static void requireSafeFile(Path path) throws IOException { BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()) throw new IOException("Unsafe trial file: " + path); }
    private static boolean sameArtifact(Map<String, Object> current, Map<String, Object> expected) {
        // Hash and size must match, and the resolved tool path must be equal or absent in both
        // records.
        return current.get("sha256").equals(expected.get("sha256")) && ((Number) current.get("size")).longValue() == ((Number) expected.get("size")).longValue() && Objects.equals(current.get("resolved_tool_path"), expected.get("resolved_tool_path"));
    }
    @SneakyThrows
    static void checkInterrupted() { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("VCF checkpoint work interrupted"); }
    private static DirectoryIdentity captureIdentity(Path directory) throws IOException {
        var attributes = Files.readAttributes(directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // A directory with no file key and an epoch creation time has nothing to compare, so the
        // guard refuses to reserve it.
        if (attributes.fileKey() == null && attributes.creationTime().toMillis() == 0)
            throw new IOException("Directory identity unavailable: " + directory);
        return new DirectoryIdentity(attributes.fileKey(), attributes.creationTime());
    }

    /** Base of the queue's own tasks; plan is the node a task serves, null for queue-level tasks. */
    abstract static class PlannedTask extends ProcessTaskBase {
        final VcfTrialQueue queue;
        final PlanNode plan;
        /**
         * Registration happens in the constructor, so every internal task is described when a log
         * is attached later.
         */
        PlannedTask(VcfTrialQueue queue, PlanNode plan) { this.queue = queue; this.plan = plan; queue.internalTasks.add(this); }
        /** The queue's own tasks write nothing that cleanup must remove. */
        @Override
        public void cleanup() { }
    }

    /**
     * Runs after the working directory task: takes the trial lease, opens the checkpoint store and,
     * for a resumable queue, plans the run against validated history and queues the remaining tasks.
     */
    static final class DirectoryPreparationTask extends PlannedTask {
        DirectoryPreparationTask(VcfTrialQueue queue) { super(queue, null); }
        @Override
        @SneakyThrows
        public Object call() {
            notifyTitlePublished("Preparing VCF Trial");
            // An existing lease is kept, so a requeued preparation does not acquire a second one.
            if (queue.checkpointWriter == null) queue.checkpointWriter = TrialLease.acquire(queue.trialDir);
            queue.ownerToken = TrialLease.readOwnerId(queue.trialDir);
            CheckpointSession session = new CheckpointSession(queue.trialDir);
            // The session is opened with the owner token, and the token read here is what
            // checkSession compares on every later call.
            session.open(queue.ownerToken);
            queue.checkpointSession = session;
            // Signatures are computed only once, so a repeated preparation reuses them.
            if (queue.signatures == null) queue.signatures = queue.plan.computeSignatures();
            if (queue.executionLog != null) queue.executionLog.recordDirectoryCreated();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("class", getClass());
            // A non-resumable queue was filled when it was created; a resumed preparation has
            // already queued the rest.
            if (!queue.resumable || queue.outputPlan != null) return result;
            HistoryResumer resumer = queue.createHistoryResumer(this);
            // The planner decides RUN, REUSE or OMIT for each node, based on the signatures and
            // the resumable history the resumer finds.
            OutputPlan decided = new ResumePlanner(queue.plan, queue.signatures, resumer::findResumableHistory).plan();
            Deque<PublishableTask> added = new ArrayDeque<>();
            for (StepDecision step : decided.steps()) {
                // The directory node has already run, so its decision is skipped.
                if (step.node().kind == TaskKind.DIRECTORY) continue;
                notifyPublished(String.format("%s %s: %s", step.action(), step.node().key, step.reason));
                // RUN queues the node's full task set; REUSE queues only a deferred validation
                // that adopts the history; OMIT is published and queues nothing.
                if (step.action() == StepAction.RUN) queue.enqueueTasks(added, step.node());
                else if (step.action() == StepAction.REUSE) added.add(new DeferredValidationTask(queue, step.node(), step.entry, resumer));
            }
            added.add(new FinalVerificationTask(queue));
            if (queue.plan.isSealed()) added.add(new InputCompletionTask(queue));
            // outputPlan is set before the tasks join the queue, so completion checks and any
            // repeated preparation see the decision.
            queue.outputPlan = decided;
            for (PublishableTask task : added) if (task instanceof PlannedTask planned) queue.logTask(planned);
            if (queue.executionLog != null) queue.executionLog.addTasks(added);
            // New tasks go at the end of the shared deque, after this preparation task, so they
            // run next.
            queue.pendingTasks.addAll(added);
            // For example, five steps split as three RUN, one REUSE and one OMIT report 3, 1 and
            // 1.
            result.put("run", decided.steps().stream().filter(step -> step.action() == StepAction.RUN).count());
            result.put("reused", decided.steps().stream().filter(step -> step.action() == StepAction.REUSE).count());
            result.put("omitted", decided.steps().stream().filter(step -> step.action() == StepAction.OMIT).count());
            return result;
        }
    }

    /**
     * Creates the reserved parent directories of a node's outputs, records their identities and
     * makes sure no output exists before the node runs.
     */
    static final class ParentDirectoryGuard extends PlannedTask {
        ParentDirectoryGuard(VcfTrialQueue queue, PlanNode plan) { super(queue, plan); }
        @Override
        @SneakyThrows
        public Object call() {
            // Ownership is verified before any directory is created.
            queue.checkSession();
            Map<Path, DirectoryIdentity> identities = new LinkedHashMap<>();
            // Starts from directories recorded by an earlier guard for this node, so a requeued
            // guard keeps them in the list that cleanup may remove.
            List<Path> created = new ArrayList<>(queue.createdDirectories.getOrDefault(plan, List.of()));
            for (Path output : plan.outputs) {
                Path parent = output.getParent();
                List<Path> missing = new ArrayList<>();
                // Walks up from the parent until an existing directory is found. For example,
                // root/alignment/s1/a.bam with only root existing collects s1 and then alignment.
                for (Path directory = parent; !Files.exists(directory, LinkOption.NOFOLLOW_LINKS); directory = directory.getParent()) {
                    // Only directories reserved for the trial's outputs may be created.
                    if (!queue.reservedPaths.contains(directory)) throw new IOException("Unreserved output directory: " + directory);
                    missing.add(directory);
                }
                // Missing directories are created from the top down, so alignment is created
                // before s1; createDirectory fails if one appears in the meantime.
                for (Path directory : missing.reversed()) { Files.createDirectory(directory); created.add(directory); }
                queue.checkTrialPath(parent);
                // Each parent's identity is captured once, even when several outputs share it.
                if (!identities.containsKey(parent)) identities.put(parent, captureIdentity(parent));
                // An existing output fails the guard, so the producer never runs over files it did
                // not write.
                if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Output already exists; files retained: " + output);
            }
            queue.createdDirectories.put(plan, created);
            queue.parentIdentities.put(plan, identities);
            return Map.of("class", getClass());
        }
    }

    /** Validates a node's outputs independently, registers them and saves the node's checkpoint. */
    static final class OutputValidationTask extends PlannedTask {
        OutputValidationTask(VcfTrialQueue queue, PlanNode plan) { super(queue, plan); }
        @Override
        @SneakyThrows
        public Object call() {
            queue.checkSession();
            notifyPublished("Validating outputs of " + plan.key + ".");
            // validateOutput checks the files on disk against the producer's recorded result
            // instead of trusting the producer.
            Map<String, Object> summary = queue.validateOutput(plan);
            queue.registerOutputs(plan, summary);
            // The checkpoint is saved only after validation and registration succeed, so a resume
            // adopts only validated outputs.
            queue.checkpointSession.save(queue.plan, plan, queue.ownerToken, queue.signatures.get(plan), summary,
                    queue.taskResults.get(plan.task), queue.outputFiles);
            if (queue.executionLog != null) queue.executionLog.validateTask(plan.task, summary);
            return summary;
        }
    }

    /**
     * Adopts a reused step: copies its validated history into this trial, checks the copies against
     * the recorded validation, registers them and saves the step's checkpoint.
     */
    static final class DeferredValidationTask extends PlannedTask {
        private final HistoryEntry entry;
        private final HistoryResumer resumer;
        DeferredValidationTask(VcfTrialQueue queue, PlanNode plan, HistoryEntry entry, HistoryResumer resumer) { super(queue, plan); this.entry = entry; this.resumer = resumer; }
        @Override
        @SneakyThrows
        @SuppressWarnings("unchecked")
        public Object call() {
            queue.checkSession();
            String signature = queue.signatures.get(plan);
            // The history's files are transferred into this trial under the held lease, and the
            // transfer result stands in for the producer's result.
            Map<String, Object> result = resumer.createTransfer(entry, plan, signature, queue.checkpointWriter).run();
            JsonObject json = entry.json();
            // A selected validation is used when the history entry has one; otherwise the entry's
            // plain validation.
            JsonObject recorded = json.has("selected_validation") ? json.getAsJsonObject("selected_validation") : json.getAsJsonObject("validation");
            // The recorded evidence is kept, with every file moved from the history onto this trial.
            Map<String, Object> validation = (Map<String, Object>) HistoryResumer.convertJson(recorded, null, entry.root(), queue.trialDir);
            List<Map<String, Object>> files = new ArrayList<>();
            List<Path> paths = new ArrayList<>();
            for (Object file : (List<Object>) validation.get("files")) {
                Map<String, Object> old = (Map<String, Object>) file;
                // Each recorded path is moved from the history root to the trial root; for
                // example, history/alignment/a.bam becomes root/alignment/a.bam.
                Path path = queue.trialDir.resolve(entry.root().relativize(Path.of(old.get("path").toString()))).normalize();
                Map<String, Object> current = PipelineArtifactChecks.fingerprint(path);
                // The copy must match the recorded hash and size, and the new fingerprint replaces
                // the recorded one.
                if (!current.get("sha256").equals(old.get("sha256")) || ((Number) current.get("size")).longValue() != ((Number) old.get("size")).longValue())
                    throw new IOException("Reused output differs from its validation: " + path);
                files.add(current);
                paths.add(path);
            }
            validation.put("files", files);
            // The manifest is compared only for full-content validations with at most two files.
            if ("vcf_pipeline_full_content_v1".equals(validation.get("method")) && paths.size() <= 2
                    && !OutputValidator.matchesManifest(validation, paths)) throw new IOException("Reused output manifest differs: " + plan.key);
            // Locked on the queue, as recordResult and resultFor are, so readers see either no
            // result or the complete copy.
            synchronized (queue) { queue.taskResults.put(plan.task, new LinkedHashMap<>(result)); }
            queue.registerOutputs(plan, validation);
            queue.checkpointSession.save(queue.plan, plan, queue.ownerToken, signature, validation, result, queue.outputFiles);
            if (queue.executionLog != null) queue.executionLog.adoptCheckpoint(plan.task, result, validation, entry.root());
            return validation;
        }
    }

    /**
     * Deletes a node's intermediate paths; a path that cannot be deleted safely is retained and
     * reported, and the run continues.
     */
    static final class DeleteTask extends PlannedTask {
        final List<Path> paths;
        DeleteTask(VcfTrialQueue queue, PlanNode plan, List<Path> paths) { super(queue, plan); this.paths = List.copyOf(paths); }
        @Override
        public Object call() {
            List<Path> deleted = new ArrayList<>();
            for (Path path : paths) {
                try {
                    // Paths already gone are skipped without a report and are not listed as
                    // deleted.
                    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) continue;
                    queue.checkSession();
                    // The deleted path's parent must be a real directory chain inside the trial.
                    queue.checkTrialPath(path.getParent());
                    deleteTree(path);
                    deleted.add(path);
                    notifyPublished("Deleted " + path + ".");
                } catch (IOException e) {
                    // A failure keeps this path and its reason, and the loop goes on with the
                    // remaining paths.
                    queue.recordRetainedIntermediate(path, e);
                }
            }
            return Map.of("class", getClass(), "deleted", deleted);
        }
        private static void deleteTree(Path path) throws IOException {
            // isDirectory without following links is false for a symbolic link, so a link reaches
            // the file check and is rejected rather than followed.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                requireSafeDirectory(path);
                List<Path> children;
                // Children are collected into a list and the listing is closed before any child is
                // deleted.
                try (var entries = Files.list(path)) { children = entries.toList(); }
                // Interrupts are checked between children, so a large tree stops early, leaving
                // the rest in place.
                for (Path child : children) { checkInterrupted(); deleteTree(child); }
            } else {
                requireSafeFile(path);
            }
            // Children are deleted first, so the directory is empty when it is removed.
            Files.delete(path);
        }
    }

    /**
     * Checks the sample's original FASTQ files before fastp reads them. An invalid input is
     * reported, and the sample's remaining tasks leave the queue.
     */
    static final class FastqInputTask extends PlannedTask {
        FastqInputTask(VcfTrialQueue queue, PlanNode plan) { super(queue, plan); }
        @Override
        @SneakyThrows
        public Object call() {
            // Inputs are read from the copy taken by setOriginalInputs.
            List<Path> inputs = queue.originalInputs.get(plan.sample);
            notifyPublished("Checking input FASTQ files of " + plan.sample + ".");
            String reason = null;
            try {
                List<Long> counts = new ArrayList<>();
                for (Path input : inputs) counts.add(countRecords(input));
                // All files must have the same count; for example, 1000 and 998 reads fail and
                // give the reason with both counts.
                if (counts.stream().distinct().count() > 1) reason = "Paired FASTQ files differ in read count: " + counts;
            } catch (IOException | RuntimeException e) {
                // An interrupt is rethrown, so cancellation is not recorded as an invalid input.
                if (e instanceof InterruptedIOException) throw e;
                // Any other error, including a malformed or empty file, becomes the reason for
                // excluding the sample.
                reason = String.valueOf(e.getMessage());
            }
            if (reason == null) return Map.of("class", getClass(), "sample", plan.sample, "valid", true);
            JsonObject report = new JsonObject();
            report.addProperty("reason", reason);
            report.add("inputs", TrialPlan.toJson(inputs));
            // The report excludes the sample from completion checks, retained-output checks and
            // history selection.
            queue.validationReports.put(plan.sample, report);
            // If the invalid input cannot be recorded, the task fails instead of quietly excluding
            // the sample.
            if (queue.executionLog != null && !queue.executionLog.recordEventFlag("VCF_INVALID_INPUT",
                    Map.of("sample", plan.sample, "reason", reason, "inputs", inputs.stream().map(PipelineRunLog::file).toList())))
                throw new IOException("Cannot record the invalid input of " + plan.sample);
            // The sample's remaining tasks are dropped; shared tasks stay.
            queue.pendingTasks.removeIf(task -> task != this && plan.sample.equals(sampleOf(queue, task)));
            notifyPublished("Excluded " + plan.sample + ": " + reason);
            return Map.of("class", getClass(), "sample", plan.sample, "valid", false, "reason", reason);
        }
        private static String sampleOf(VcfTrialQueue queue, PublishableTask task) {
            // An internal task's sample comes from the node it serves, and a plan task's from its
            // node; other tasks have no sample.
            PlanNode node = task instanceof PlannedTask planned ? planned.plan : queue.plan.getNode(task);
            return node == null ? null : node.sample;
        }
        /** Counts the records of a plain or gzipped FASTQ file, checking each record's four lines. */
        private static long countRecords(Path fastq) throws IOException {
            long records = 0;
            try (var stream = new BufferedInputStream(Files.newInputStream(fastq))) {
                // Two bytes are marked so that the gzip magic bytes can be read and then reset
                // before decoding starts.
                stream.mark(2);
                // The second byte is read only when the first is 0x1f.
                boolean gzipped = stream.read() == 0x1f && stream.read() == 0x8b;
                stream.reset();
                try (var reader = new BufferedReader(new InputStreamReader(gzipped ? new GZIPInputStream(stream) : stream, StandardCharsets.US_ASCII))) {
                    for (String name = reader.readLine(); name != null; name = reader.readLine()) {
                        checkInterrupted();
                        // A record is four lines: a name, a sequence, a separator and a quality
                        // line; a file that ends partway through a record yields null here.
                        String sequence = reader.readLine(), separator = reader.readLine(), quality = reader.readLine();
                        // A record fails unless the name starts with @, the separator starts with
                        // +, and the sequence and quality lines have equal length; the error gives
                        // its one-based number.
                        if (!name.startsWith("@") || sequence == null || separator == null || !separator.startsWith("+")
                                || quality == null || sequence.length() != quality.length())
                            throw new IOException("Malformed FASTQ record " + (records + 1) + " in " + fastq);
                        records++;
                    }
                }
            }
            // An empty file fails even though it is well formed, so a sample without reads is
            // excluded.
            if (records == 0) throw new IOException("FASTQ file has no reads: " + fastq);
            return records;
        }
    }

    /**
     * Verifies that every required output is validated and unchanged, asks whether the reference
     * data is kept, deletes it otherwise, and hands older trials to the history archiver.
     */
    static final class FinalVerificationTask extends PlannedTask {
        FinalVerificationTask(VcfTrialQueue queue) { super(queue, null); }
        @Override
        @SneakyThrows
        public Object call() {
            notifyTitlePublished("Verifying VCF Trial");
            // Completion is checked before the reference decision, so a failed check leaves the
            // reference in place.
            queue.validateCompletion();
            queue.keepReference = queue.keepReferenceCheck.check();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("class", getClass());
            result.put("reference_retained", queue.keepReference);
            Path reference = queue.trialDir.resolve("reference");
            // When the reference is not kept, it is deleted after the session and directory chain
            // are checked.
            if (!queue.keepReference && Files.exists(reference, LinkOption.NOFOLLOW_LINKS)) {
                queue.checkSession();
                queue.checkTrialPath(reference);
                DeleteTask.deleteTree(reference);
                notifyPublished("Deleted reference data " + reference + ".");
            }
            if (queue.cleanupConfigured) {
                Map<Path, Map<String, Object>> referenceRecords = new LinkedHashMap<>();
                // Only records of files under the reference directory are passed on to the
                // archiver.
                queue.outputFiles.forEach((path, record) -> { if (path.startsWith(reference)) referenceRecords.put(path, record); });
                Set<String> selected = new HashSet<>();
                // Shared nodes have an empty sample and excluded samples have reports, so only
                // valid, named samples are selected.
                for (PlanNode node : queue.plan.getPlan())
                    if (!node.sample.isEmpty() && !queue.validationReports.containsKey(node.sample)) selected.add(node.sample);
                // Without a history verifier, this task's own verification is used.
                HistoryVerifier verifier = queue.historyVerifier != null ? queue.historyVerifier : this::verifyProcess;
                result.putAll(new TrialHistoryArchiver(queue.plan, queue.signatures, selected, referenceRecords, queue.keepReference,
                        queue.executionLog, queue.checkpointWriter, verifier, this::publishMessage, queue.cleanupHandler).cleanUpHistory());
            }
            // The flag is set only after every step above succeeds, so verifyFinal and canCleanUp
            // see a complete trial.
            queue.finalVerified = true;
            // The trial is finished, so its lease is released for later trials.
            queue.closeCheckpoint();
            return result;
        }
    }

    /** Records the outcome of the input checks once the run has finished. */
    static final class InputCompletionTask extends PlannedTask {
        InputCompletionTask(VcfTrialQueue queue) { super(queue, null); }
        @Override
        @SneakyThrows
        public Object call() {
            Map<String, Object> summary = new LinkedHashMap<>();
            // The number of samples that had original inputs, checked or not.
            summary.put("checked_samples", queue.originalInputs.size());
            summary.put("invalid_inputs", queue.reportReasons());
            // True only when inputs were given and every such sample was excluded.
            summary.put("no_valid_samples", queue.allInputsReported());
            if (queue.executionLog != null && !queue.executionLog.recordEventFlag("VCF_INPUT_VALIDATION_COMPLETED", summary))
                throw new IOException("Cannot record the input validation summary");
            // The class is added after the event is recorded, so the logged summary does not
            // contain it.
            summary.put("class", getClass());
            return summary;
        }
    }
}
