/*
 * Consolidates older sibling trial folders, those named with the "fastq-to-vcf." prefix, into the
 * current trial's history folder and then deletes them. cleanUpHistory makes two passes. The first
 * finishes or defers leftover staging folders already under history. The second runs retireTrial
 * on each sibling that the HistoryResumer reports as resumable. retireTrial validates the old
 * trial, builds an ArchivePlan that rejects unexplained files, and copies its management files. It
 * then publishes an archive.json manifest, records events, writes a retirement marker, moves the
 * folder into history/<name>/.retired, and purgeRetired deletes it file by file against the
 * manifest inventory. Failures become deferred records returned in the summary, while interrupts
 * propagate.
 */
package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;

/** Archives older resumable VCF trials into the latest trial's history and removes them. */
final class TrialHistoryArchiver {
    /**
     * Claim file written into an old trial just before it is moved. Its bytes come from
     * markerBytes (schema, folder name, owner id), so any rerun can rebuild and compare them
     * exactly.
     */
    static final String RETIREMENT_MARKER_NAME = ".vcf-retirement.json";

    /**
     * A history entry holding this manifest is a completed archive; one without it is treated as a
     * partial copy.
     */
    private static final String ARCHIVE_MANIFEST_NAME = "archive.json";
    /**
     * Staging folder under history/<trial name> that the old trial is renamed to before
     * purgeRetired deletes it.
     */
    private static final String RETIRED_FOLDER_NAME = ".retired";

    private final TrialPlan plan;
    /**
     * Per-stage signatures of the current plan, compared with each checkpoint's "signature" so
     * only outputs built with identical settings are kept.
     */
    private final Map<PlanNode, String> signatures;
    /**
     * Samples selected in the current trial; a per-sample checkpoint output with an existing file
     * is accepted only when its sample is in this set.
     */
    private final Set<String> selectedSources;
    /**
     * Keyed by normalized paths under the current trial root; each value's "sha256" entry is
     * compared with the old trial's reference checkpoint record.
     */
    private final Map<Path, Map<String, Object>> referenceRecords;
    private final boolean verifyReferences;
    private final PipelineRunRecorder events;
    /**
     * Lease on the current trial. It is re-verified at the start of cleanUpHistory and inside
     * every checkInterrupt call, so losing it stops work at the next step.
     */
    private final TrialLease guard;
    private final HistoryVerifier verifier;
    private final Consumer<String> progressLog;
    private final OutputListener trace;
    private final Path trialRoot;
    private final Path historyRoot;
    /**
     * Filled once in the constructor so a checkpoint's "key" can be mapped back to its stage in
     * the current plan.
     */
    private final Map<String, PlanNode> stagesByKey = new LinkedHashMap<>();
    /**
     * Deferred records, each a map of "path" and "reason". Records for a path are removed again
     * when that trial or archive later succeeds in this run.
     */
    private final List<Map<String, Object>> deferredCleanups = new ArrayList<>();
    /**
     * Counts trials fully moved and purged by this instance; reported as "retired_trials".
     */
    private int retiredCount;

    TrialHistoryArchiver(TrialPlan plan,
                         Map<PlanNode, String> signatures,
                         Set<String> selectedSources,
                         Map<Path, Map<String, Object>> referenceRecords,
                         boolean verifyReferences,
                         PipelineRunRecorder events,
                         TrialLease guard,
                         HistoryVerifier verifier,
                         Consumer<String> progressLog,
                         OutputListener trace) {
        this.plan = plan;
        this.signatures = signatures;
        this.selectedSources = selectedSources;
        this.referenceRecords = referenceRecords;
        this.verifyReferences = verifyReferences;
        this.events = events;
        this.guard = guard;
        this.verifier = verifier;
        this.progressLog = progressLog;
        this.trace = trace;
        // Sibling trials are looked up in this folder's parent, and the archives are kept in its
        // "history" subfolder.
        trialRoot = plan.getRoot();
        historyRoot = trialRoot.resolve("history");
        for (PlanNode stage : plan.getPlan()) stagesByKey.put(stage.key, stage);
    }

    /**
     * Returns a summary map whose "history_cleanup" is "complete" only when no deferred record
     * remains at the end. Each history entry and each sibling is handled independently, so one
     * failure never stops the others.
     */
    Map<String, Object> cleanUpHistory() throws IOException {
        // Checked before anything is read, so a cleanup never starts without the current trial's
        // lease.
        guard.verifyOwnership();
        if (Files.exists(historyRoot, LinkOption.NOFOLLOW_LINKS)) {
            TrialLease.requireSafeDirectories(historyRoot);
            for (Path entry : listSorted(historyRoot)) {
                try {
                    // An entry without a manifest whose same-named sibling trial still exists is a
                    // partial copy left for the second pass to validate and finish. Every other
                    // entry goes to purgeRetired, and any exception there is deferred.
                    if (!Files.exists(entry.resolve(ARCHIVE_MANIFEST_NAME), LinkOption.NOFOLLOW_LINKS)
                            && Files.isDirectory(trialRoot.getParent().resolve(entry.getFileName()),
                            LinkOption.NOFOLLOW_LINKS)) continue;
                    // purgeRetired first validates the manifest and returns quietly when no
                    // .retired folder exists. So finished archives pass, and a staging folder left
                    // by an interrupted earlier run is deleted now.
                    purgeRetired(entry);
                } catch (InterruptedIOException | InterruptedException interrupted) {
                    // Interrupts skip the deferral and propagate unchanged; rethrowUnchecked lets
                    // the checked InterruptedException escape a method that declares only
                    // IOException.
                    throw rethrowUnchecked(interrupted);
                } catch (Exception e) {
                    deferCleanup(entry, e);
                }
            }
        }

        // One resumer serves every candidate in this pass.
        HistoryResumer resumer = new HistoryResumer(plan, verifier, progressLog);
        for (Path candidate : listSorted(trialRoot.getParent())) {
            checkInterrupt();
            // Only siblings with the trial prefix are considered, and the current trial is never a
            // candidate.
            if (candidate.equals(trialRoot)
                    || !candidate.getFileName().toString().startsWith("fastq-to-vcf.")) continue;
            try {
                // A trial that cannot be confirmed resumable is recorded as deferred and left
                // untouched.
                if (!resumer.isResumable(candidate)) {
                    deferCleanup(candidate, new IOException("Trial may still be active or its state is unconfirmed"));
                    continue;
                }
                retireTrial(candidate, resumer);
            } catch (InterruptedIOException | InterruptedException interrupted) {
                throw rethrowUnchecked(interrupted);
            } catch (Exception e) {
                // The deferred path points at wherever the trial now lives. For example, if
                // retireTrial fails inside purgeRetired after the move, the candidate path no
                // longer exists but history/<name>/.retired does, so that path is recorded. If
                // neither exists, the archive folder is recorded.
                Path retiredPath = historyRoot.resolve(candidate.getFileName()).resolve(RETIRED_FOLDER_NAME);
                Path locator = Files.exists(candidate, LinkOption.NOFOLLOW_LINKS) ? candidate
                        : Files.exists(retiredPath, LinkOption.NOFOLLOW_LINKS) ? retiredPath
                        : historyRoot.resolve(candidate.getFileName());
                deferCleanup(locator, e);
            }
        }

        // List.copyOf snapshots the records, so later calls on this instance do not change a
        // returned summary.
        return Map.of("history_cleanup", deferredCleanups.isEmpty() ? "complete" : "deferred",
                "retired_trials", retiredCount,
                "history_cleanup_deferred", List.copyOf(deferredCleanups));
    }

    /**
     * Steps run in a fixed order: validate under the source lease, archive, record events, claim
     * with the marker, release the lease, recheck identity, move, then purge. Each step is
     * repeatable, so a rerun after a failure reuses what already matches.
     */
    private void retireTrial(Path trial, HistoryResumer resumer) throws Exception {
        progressLog.accept("Checking old trial for consolidation: " + trial);
        // The archive folder takes the trial's folder name; readArchiveManifest later requires the
        // manifest's source_name to equal it.
        Path archiveDir = historyRoot.resolve(trial.getFileName());

        // Hold the source lease while copying, verifying, and recording history.
        try (TrialLease lease = TrialLease.acquireIgnoringRetirement(trial)) {
            checkInterrupt();
            // Resumability is checked again now that the lease is held, since the earlier check
            // ran without it.
            if (!resumer.isResumable(trial)) throw new IOException("Trial became active");
            verifier.verify(trial);
            lease.verifyOwnership();

            // A trial referenced as an input by another trial must stay intact.
            for (Path sibling : listSorted(trialRoot.getParent())) {
                if (!sibling.getFileName().toString().startsWith("fastq-to-vcf.") || sibling.equals(trial)) continue;
                JsonObject configuration = readJsonFile(sibling.resolve("run.json")).getAsJsonObject("configuration");
                for (String key : List.of("samples", "fastp", "hisat2", "java", "gatk", "gtf", "dbsnp",
                        "known_sites_1", "known_sites_2", "hisat2_index_parts")) {
                    if (configuration.has(key) && referencesPath(configuration.get(key), trial))
                        throw new IOException("Another trial uses this folder as an external input: " + sibling);
                }
            }

            // Restore or repeat previous copying before checking the proposed final tree.
            Path nestedHistory = trial.resolve("history");
            // The old trial's own history archives are first folded into the current history
            // folder, so older chains are not lost when this trial is deleted.
            if (Files.exists(nestedHistory, LinkOption.NOFOLLOW_LINKS)) {
                TrialLease.requireSafeDirectories(nestedHistory);
                for (Path nested : listSorted(nestedHistory)) {
                    if (!Files.exists(nested.resolve(ARCHIVE_MANIFEST_NAME), LinkOption.NOFOLLOW_LINKS)) {
                        // A nested entry without a manifest must be a matching partial copy of an
                        // archive already complete in the current history folder; it is then left
                        // for the archive plan.
                        verifyPartialArchive(nested);
                        continue;
                    }
                    purgeRetiredWithGuard(nested, lease);

                    // Before copying, any leftover staging folder of the nested archive is purged
                    // under the source lease.
                    restoreHistory(nested, historyRoot.resolve(nested.getFileName()), readArchiveManifest(nested));
                }
            }

            // All validation happens before anything is written for this trial, so a rejected
            // trial leaves no new archive folder.
            ArchivePlan archivePlan = buildArchivePlan(trial, lease);
            ensureDirectory(historyRoot);
            ensureDirectory(archiveDir);

            JsonObject archive = new JsonObject();
            archive.addProperty("schema", 1);
            archive.addProperty("source_name", trial.getFileName().toString());
            archive.addProperty("source_owner", TrialLease.readOwnerId(trial));
            // The file key and creation time identify the exact directory, so a folder swapped in
            // under the same name is detected before the move and before the purge.
            archive.addProperty("source_key", fileKey(trial));
            archive.addProperty("source_created", creationTime(trial));

            JsonArray files = new JsonArray();
            // Only the plan's retained management and checkpoint files are copied; checkpoint
            // outputs appear in the inventory but are not copied.
            for (String relative : archivePlan.files) {
                copyArchivedFile(trial.resolve(relative), archiveDir.resolve(relative),
                        archivePlan.inventory.get(relative));
                files.add(withRelative(archivePlan.inventory.get(relative), relative));
            }
            archive.add("files", files);

            // The inventory lists every file found in the old trial, including the lock and nested
            // history. It also lists the marker that is written later, so purgeRetired accepts
            // that marker when deleting.
            JsonArray inventory = new JsonArray();
            archivePlan.inventory.forEach((relative, record) -> inventory.add(withRelative(record, relative)));
            inventory.add(digestRecord(RETIREMENT_MARKER_NAME, markerBytes(trial)));
            archive.add("inventory", inventory);

            JsonArray directories = new JsonArray();
            // Directory keys are relative to the trial, which is also how purgeRetired compares
            // them after the folder is renamed to .retired.
            for (Path directory : archivePlan.directories) directories.add(relativeKey(trial, directory));
            archive.add("directories", directories);

            Path manifestPath = archiveDir.resolve(ARCHIVE_MANIFEST_NAME);
            // A rerun over an unchanged source builds an equal object thanks to the sorted
            // listings, so an earlier manifest is accepted. Any difference stops retirement
            // without overwriting.
            if (Files.exists(manifestPath, LinkOption.NOFOLLOW_LINKS)) {
                if (!readJsonFile(manifestPath).equals(archive))
                    throw new IOException("Existing archive differs; retained without overwrite");
            } else {
                publishBytes(manifestPath, archive.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Re-reading checks every copied file against its record and rejects any extra file or
            // folder in the archive.
            readArchiveManifest(archiveDir);
            trace.onOutput("archived", trial);
            checkInterrupt();
            lease.verifyOwnership();
            guard.verifyOwnership();

            // Preserve report-only history in the shared log before the source is claimed.
            if (archivePlan.state.has("invalid_inputs")) {
                for (Map.Entry<String, JsonElement> entry : archivePlan.state.getAsJsonObject("invalid_inputs").entrySet()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> payload =
                            (Map<String, Object>) HistoryResumer.convertJson(entry.getValue(), null, trial, trial);
                    // Each invalid-input entry is keyed by sample in state.json, so the key is put
                    // back into the payload along with the history_only flag.
                    payload.put("sample", entry.getKey());
                    payload.put("history_only", true);
                    if (!events.recordEventFlag("VCF_INVALID_INPUT_HISTORY", payload))
                        throw new IOException("Cannot preserve invalid-input history");
                }
            }
            // Entries already carried over from older trials are recorded as they are, without
            // extra fields.
            if (archivePlan.state.has("historical_invalid_inputs")) {
                for (JsonElement item : archivePlan.state.getAsJsonArray("historical_invalid_inputs")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> payload =
                            (Map<String, Object>) HistoryResumer.convertJson(item, null, trial, trial);
                    if (!events.recordEventFlag("VCF_INVALID_INPUT_HISTORY", payload))
                        throw new IOException("Cannot preserve older invalid-input history");
                }
            }
            if (!events.recordEventFlag("VCF_HISTORY_ARCHIVED",
                    Map.of("source_trial", trial, "archive", archiveDir)))
                throw new IOException("Cannot record archived history");
            // Every inventoried file must still match its size, and its time when the record has
            // one, after copying and recording. Writes made to the source during archival are
            // caught here.
            for (Map.Entry<String, JsonObject> entry : archivePlan.inventory.entrySet()) {
                if (!matchesSizeAndTime(trial.resolve(entry.getKey()), entry.getValue()))
                    throw new IOException("Source changed while archiving: " + entry.getKey());
            }
            verifier.verify(trial);

            // Claim the source by writing its retirement marker.
            checkInterrupt();
            lease.verifyOwnership();
            Path marker = trial.resolve(RETIREMENT_MARKER_NAME);
            byte[] markerBytes = markerBytes(trial);
            // An existing marker must be byte-identical to the one this trial would get, so a
            // claim from an earlier run is reused, while any other content stops retirement.
            if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
                TrialLease.requireRegularFile(marker);
                if (!java.util.Arrays.equals(Files.readAllBytes(marker), markerBytes))
                    throw new IOException("Unknown retirement marker");
            } else {
                publishBytes(marker, markerBytes);
            }
            trace.onOutput("claimed", trial);
        }
        checkInterrupt();
        guard.verifyOwnership();

        // Rename only this verified source from its shared path to a private location in the archive.
        JsonObject finalArchive = readArchiveManifest(archiveDir);
        if (!finalArchive.get("source_owner").getAsString().equals(TrialLease.readOwnerId(trial))
                || !finalArchive.get("source_key").getAsString().equals(fileKey(trial))
                || !finalArchive.get("source_created").getAsString().equals(creationTime(trial))
                || !java.util.Arrays.equals(Files.readAllBytes(trial.resolve(RETIREMENT_MARKER_NAME)), markerBytes(trial)))
            throw new IOException("Source identity changed before retirement");
        // Files.move without options would also fail on an existing target, but this check gives a
        // specific reason.
        if (Files.exists(archiveDir.resolve(RETIRED_FOLDER_NAME), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Retired staging folder already exists");
        // From here the trial exists only as the staging folder. If purgeRetired fails, the first
        // pass of a later cleanUpHistory resumes the deletion.
        Files.move(trial, archiveDir.resolve(RETIRED_FOLDER_NAME));
        trace.onOutput("moved", archiveDir.resolve(RETIRED_FOLDER_NAME));
        purgeRetired(archiveDir);
        retiredCount++;
        // Drops deferred records from earlier failures for this trial or its archive within this
        // run, so the summary reflects the final success.
        deferredCleanups.removeIf(record -> trial.equals(record.get("path"))
                || archiveDir.equals(record.get("path")));
        progressLog.accept("Archived and removed old trial: " + trial);
        // Unlike the flagged events above, this event's outcome is not checked, because the
        // retirement is already complete.
        events.recordEvent("VCF_HISTORY_RETIRED", Map.of("source_trial", trial, "archive", archiveDir));
    }

    /**
     * Builds the plan by proving that every file and folder in the old trial is known. Known means
     * a management file, a validated checkpoint record or its output, or nested history. Anything
     * else throws.
     */
    private ArchivePlan buildArchivePlan(Path trial, TrialLease lease) throws Exception {
        JsonObject run = readJsonFile(trial.resolve("run.json"));
        JsonObject state = readJsonFile(trial.resolve("state.json"));

        // Only trials with the same analysis settings can be consolidated.
        JsonObject oldConfiguration = run.getAsJsonObject("configuration");
        JsonObject currentConfiguration = readJsonFile(trialRoot.resolve("run.json")).getAsJsonObject("configuration");
        // Only these two settings must match, compared as JSON values; when both are absent,
        // Objects.equals treats them as equal.
        for (String key : List.of("paired_end", "fastp_options")) {
            if (!Objects.equals(oldConfiguration.get(key), currentConfiguration.get(key)))
                throw new IOException("Different analysis settings: " + key);
        }

        LinkedHashMap<String, JsonObject> retainedOutputs = new LinkedHashMap<>();
        LinkedHashSet<String> retainedFiles = new LinkedHashSet<>();
        Set<Path> retainedDirectories = new HashSet<>();
        // These fixed top-level folders are always allowed; other folders are allowed only as
        // parents of checkpoint outputs.
        for (String directory : List.of(".vcf-checkpoints", "reference", "gzip", "pre-alignment", "alignment",
                "variant-discovery", "output-vcf", "history"))
            retainedDirectories.add(trial.resolve(directory));
        for (String file : List.of("run.json", "state.json", "run.log", "summary.txt", "versions.log",
                ".subio-directory-owner")) {
            if (Files.exists(trial.resolve(file), LinkOption.NOFOLLOW_LINKS)) retainedFiles.add(file);
        }

        Path checkpointDir = trial.resolve(".vcf-checkpoints");
        // The checkpoint folder must carry the same owner id as the trial itself, showing it was
        // created by that trial.
        if (Files.exists(checkpointDir, LinkOption.NOFOLLOW_LINKS)
                && !TrialLease.readOwnerId(trial).equals(TrialLease.readOwnerId(checkpointDir)))
            throw new IOException("Checkpoint directory owner is missing or changed");
        if (Files.exists(checkpointDir, LinkOption.NOFOLLOW_LINKS)) {
            for (Path entry : listSorted(checkpointDir)) {
                if (entry.getFileName().toString().equals(".subio-directory-owner")) {
                    TrialLease.requireRegularFile(entry);
                    if (!TrialLease.readOwnerId(trial).equals(TrialLease.readOwnerId(checkpointDir)))
                        throw new IOException("Checkpoint directory owner changed");
                    retainedFiles.add(relativeKey(trial, entry));
                    continue;
                }
                // Checkpoint names are a lowercase key, a hyphen, 24 lowercase hex digits and
                // ".json", for example "align_run-0123456789abcdef01234567.json"; any other file
                // aborts.
                if (!entry.getFileName().toString().matches("[a-z][a-z0-9_]*-[a-f0-9]{24}\\.json"))
                    throw new IOException("Unrecognized checkpoint file: " + entry);
                JsonObject checkpoint = readJsonFile(entry);
                if (!TrialLease.readOwnerId(trial).equals(checkpoint.get("owner").getAsString())
                        || !"validated".equals(checkpoint.get("status").getAsString()))
                    throw new IOException("Unrecognized checkpoint: " + entry);
                // Checkpoints also need the trial's owner, a "validated" status and a validation
                // block that passes CheckpointSession's check.
                CheckpointSession.validateRecord(checkpoint.getAsJsonObject("validation"));
                retainedFiles.add(relativeKey(trial, entry));
                // The stage may be absent from the current plan; that only matters when the output
                // file still exists.
                PlanNode task = stagesByKey.get(checkpoint.get("key").getAsString());
                for (JsonElement outputElement : checkpoint.getAsJsonArray("outputs")) {
                    JsonObject output = outputElement.getAsJsonObject();
                    String relative = output.get("relative").getAsString();
                    Path safeOutput = resolveInside(trial, relative);
                    // Parents of every listed output are allowed, even when the output file itself
                    // is gone.
                    for (Path parent = safeOutput.getParent(); parent != null && parent.startsWith(trial)
                            && !parent.equals(trial); parent = parent.getParent()) retainedDirectories.add(parent);
                    // A missing output is neither retained nor rejected.
                    if (!Files.exists(safeOutput, LinkOption.NOFOLLOW_LINKS)) continue;
                    // An existing output is kept only when the current plan has the same stage
                    // with an equal signature and kind. That stage must list the same relative
                    // path under the current trial. A per-sample stage must also have its sample
                    // selected; an empty sample marks a stage not tied to one.
                    if (task == null || !signatures.get(task).equals(checkpoint.get("signature").getAsString())
                            || !task.kind.name().equals(checkpoint.get("kind").getAsString())
                            || !task.outputs.contains(trialRoot.resolve(relative).normalize())
                            || (!task.sample.isEmpty() && !selectedSources.contains(task.sample)))
                        throw new IOException("Unselected sample or different reference/settings: " + safeOutput);
                    // When reference checks are on, the latest trial must hold a record with the
                    // same sha256, and its own file must match this checkpoint record. Only then
                    // is this copy redundant.
                    if (safeOutput.startsWith(trial.resolve("reference")) && verifyReferences) {
                        Map<String, Object> referenceRecord = referenceRecords.get(trialRoot.resolve(relative).normalize());
                        if (referenceRecord == null
                                || !referenceRecord.get("sha256").equals(output.get("sha256").getAsString())
                                || !matchesRecord(trialRoot.resolve(relative), output))
                            throw new IOException("Kept reference is not safely represented in the latest trial: "
                                    + safeOutput);
                    }
                    retainedOutputs.put(relative, output);
                }
            }
        }

        LinkedHashMap<String, JsonObject> filesToArchive = new LinkedHashMap<>();
        List<Path> directories = new ArrayList<>();
        Set<Path> copiedHistoryDirectories = new HashSet<>();
        // Every file in the trial is fingerprinted here, so this is the slowest step; each file is
        // logged.
        inventoryTree(trial, trial, filesToArchive, directories);
        for (String relative : filesToArchive.keySet()) {
            // The lock and the marker are not validated as outputs; the lock stays in the
            // inventory, and the marker is dropped below.
            if (relative.equals(".vcf-trial.lock") || relative.equals(RETIREMENT_MARKER_NAME)) continue;
            if (relative.startsWith("history/")) {
                // Maps a nested history file to its top-level archive folder; for example
                // "history/fastq-to-vcf.A/archive.json" gives trial/history/fastq-to-vcf.A, which
                // is verified once.
                Path nested = trial.resolve("history").resolve(trial.resolve("history")
                        .relativize(trial.resolve(relative)).getName(0));
                if (copiedHistoryDirectories.add(nested)) verifyPartialArchive(nested);
                continue;
            }
            // A retained output whose size or hash differs from its checkpoint record blocks
            // retirement.
            if (retainedFiles.contains(relative) || retainedOutputs.containsKey(relative)) {
                if (retainedOutputs.containsKey(relative)
                        && !sameFingerprint(filesToArchive.get(relative), retainedOutputs.get(relative)))
                    throw new IOException("Changed artifact retained: " + trial.resolve(relative));
                continue;
            }
            throw new IOException("Unknown file retained: " + trial.resolve(relative));
        }
        for (Path directory : directories) {
            // Folders not allowed above are rejected, except anything inside nested history.
            if (retainedDirectories.contains(directory) || directory.startsWith(trial.resolve("history"))) continue;
            throw new IOException("User-added directory retained: " + directory);
        }
        // Any marker left by an earlier run is removed from the inventory; retireTrial re-adds it
        // as a computed digest record.
        filesToArchive.remove(RETIREMENT_MARKER_NAME);
        lease.verifyOwnership();
        // The plan's inventory holds every fingerprinted file, while its file set holds only the
        // retained management and checkpoint files that get copied.
        return new ArchivePlan(filesToArchive, retainedFiles, directories, run, state);
    }

    private void purgeRetiredWithGuard(Path archiveDir, TrialLease lease) throws Exception {
        lease.verifyOwnership();
        purgeRetired(archiveDir);
        lease.verifyOwnership();
    }

    /**
     * Deletes the staging folder only when it is provably the archived directory and holds nothing
     * beyond the manifest inventory and directory list. Files listed in the inventory but absent
     * are allowed.
     */
    private void purgeRetired(Path archiveDir) throws Exception {
        JsonObject archive = readArchiveManifest(archiveDir);
        Path retired = archiveDir.resolve(RETIRED_FOLDER_NAME);
        if (!Files.exists(retired, LinkOption.NOFOLLOW_LINKS)) return;
        TrialLease.requireSafeDirectories(retired);
        // A staging folder whose identity differs from the manifest is kept and reported instead
        // of deleted.
        if (!fileKey(retired).equals(archive.get("source_key").getAsString())
                || !creationTime(retired).equals(archive.get("source_created").getAsString()))
            throw new IOException("Retired folder identity changed; retained");
        verifier.verify(retired);

        LinkedHashMap<String, JsonObject> expected = new LinkedHashMap<>();
        for (JsonElement element : archive.getAsJsonArray("inventory")) {
            JsonObject record = element.getAsJsonObject();
            expected.put(record.get("relative").getAsString(), record);
        }
        LinkedHashMap<String, JsonObject> actual = new LinkedHashMap<>();
        List<Path> actualDirectories = new ArrayList<>();
        inventoryTree(retired, retired, actual, actualDirectories);
        Set<String> expectedDirectories = new HashSet<>();
        for (JsonElement element : archive.getAsJsonArray("directories")) expectedDirectories.add(element.getAsString());
        for (Path directory : actualDirectories) {
            if (!expectedDirectories.contains(relativeKey(retired, directory)))
                throw new IOException("User-added retired directory retained: " + directory);
        }
        // Every file present must appear in the inventory with an equal fingerprint, so a file
        // added or edited after archiving stops the purge before anything is deleted.
        for (Map.Entry<String, JsonObject> entry : actual.entrySet()) {
            JsonObject original = expected.get(entry.getKey());
            if (original == null || !sameFingerprint(entry.getValue(), original))
                throw new IOException("Changed or added file in retired folder: " + entry.getKey());
        }
        for (Map.Entry<String, JsonObject> entry : actual.entrySet()) {
            checkInterrupt();
            trace.onOutput("before_delete", retired.resolve(entry.getKey()));
            Path file = retired.resolve(entry.getKey());
            // Size and time are checked again right before each delete, narrowing the gap between
            // verification and removal.
            if (!matchesSizeAndTime(file, entry.getValue()))
                throw new IOException("Retired file changed before deletion: " + file);
            Files.delete(file);
        }
        // Deepest folders are deleted first, since Files.delete fails on a folder that still has
        // entries.
        for (Path directory : actualDirectories.stream()
                .sorted(java.util.Comparator.comparingInt(Path::getNameCount).reversed()).toList()) {
            checkInterrupt();
            TrialLease.requireSafeDirectories(directory);
            Files.delete(directory);
        }
        checkInterrupt();
        // After this only the manifest and the copied files remain in the archive folder.
        Files.delete(retired);
    }

    /**
     * Validates a completed archive and returns its manifest. Schema must be 1, source_name must
     * equal the folder name, source_owner must parse as a UUID, and each listed file must match
     * its record. Nothing else may exist outside the .retired subtree.
     */
    private JsonObject readArchiveManifest(Path archiveDir) throws IOException {
        TrialLease.requireSafeDirectories(archiveDir);
        JsonObject manifest = readJsonFile(archiveDir.resolve(ARCHIVE_MANIFEST_NAME));
        if (manifest.get("schema").getAsInt() != 1
                || !archiveDir.getFileName().toString().equals(manifest.get("source_name").getAsString()))
            throw new IOException("Unknown history archive");
        // A malformed owner id makes this throw IllegalArgumentException, which cleanUpHistory's
        // catch of Exception also defers.
        UUID.fromString(manifest.get("source_owner").getAsString());
        Set<Path> expected = new HashSet<>();
        expected.add(archiveDir.resolve(ARCHIVE_MANIFEST_NAME));
        for (JsonElement element : manifest.getAsJsonArray("files")) {
            JsonObject record = element.getAsJsonObject();
            Path file = resolveInside(archiveDir, record.get("relative").getAsString());
            if (!matchesRecord(file, record)) throw new IOException("History archive changed or missing: " + file);
            expected.add(file);
        }
        try (Stream<Path> stream = Files.walk(archiveDir)) {
            for (Path path : stream.toList()) {
                if (path.equals(archiveDir) || path.startsWith(archiveDir.resolve(RETIRED_FOLDER_NAME))) continue;
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    TrialLease.requireSafeDirectories(path);
                    // A folder is allowed only when some listed file lies beneath it.
                    if (expected.stream().noneMatch(candidate -> candidate.startsWith(path)))
                        throw new IOException("User-added history directory retained: " + path);
                } else {
                    TrialLease.requireRegularFile(path);
                    if (!expected.contains(path))
                        throw new IOException("User-added history file retained: " + path);
                }
            }
        }
        return manifest;
    }

    /**
     * Copies a nested archive's files into the current history folder, then publishes its manifest
     * byte for byte. The manifest comes last, so its presence implies the files were copied first.
     */
    private void restoreHistory(Path nested,
                                Path destination,
                                JsonObject nestedManifest) throws Exception {
        ensureDirectory(historyRoot);
        ensureDirectory(destination);
        for (JsonElement element : nestedManifest.getAsJsonArray("files")) {
            JsonObject record = element.getAsJsonObject();
            String relative = record.get("relative").getAsString();
            copyArchivedFile(resolveInside(nested, relative), resolveInside(destination, relative), record);
        }
        byte[] nestedBytes = Files.readAllBytes(nested.resolve(ARCHIVE_MANIFEST_NAME));
        Path destinationManifest = destination.resolve(ARCHIVE_MANIFEST_NAME);
        if (Files.exists(destinationManifest, LinkOption.NOFOLLOW_LINKS)) {
            // An existing manifest with different bytes means two different archives share one
            // name, which is reported as a collision.
            if (!java.util.Arrays.equals(nestedBytes, Files.readAllBytes(destinationManifest)))
                throw new IOException("History archive collision");
        } else {
            publishBytes(destinationManifest, nestedBytes);
        }
        readArchiveManifest(destination);
        deferredCleanups.removeIf(record -> destination.equals(record.get("path")));
    }

    /**
     * With a manifest present, the full check applies. Without one, the folder must be a subset of
     * the completed archive of the same name in the current history folder: each file must match
     * that manifest's record, and each folder must lead to a listed file. If that archive does not
     * exist, reading it throws.
     */
    private void verifyPartialArchive(Path destination) throws Exception {
        if (Files.exists(destination.resolve(ARCHIVE_MANIFEST_NAME), LinkOption.NOFOLLOW_LINKS)) {
            readArchiveManifest(destination);
            return;
        }
        TrialLease.requireSafeDirectories(destination);
        JsonObject manifest = readArchiveManifest(historyRoot.resolve(destination.getFileName()));
        LinkedHashMap<String, JsonObject> expected = new LinkedHashMap<>();
        for (JsonElement element : manifest.getAsJsonArray("files")) {
            JsonObject record = element.getAsJsonObject();
            expected.put(record.get("relative").getAsString(), record);
        }
        try (Stream<Path> stream = Files.walk(destination)) {
            for (Path actual : stream.toList()) {
                if (actual.equals(destination)) continue;
                if (Files.isDirectory(actual, LinkOption.NOFOLLOW_LINKS)) {
                    TrialLease.requireSafeDirectories(actual);
                    if (expected.keySet().stream().noneMatch(relative -> destination.resolve(relative).startsWith(actual)))
                        throw new IOException("User-added partial archive directory retained");
                    continue;
                }
                String relative = relativeKey(destination, actual);
                if (!expected.containsKey(relative) || !matchesRecord(actual, expected.get(relative)))
                    throw new IOException("Unconfirmed partial archive retained: " + actual);
            }
        }
    }

    /**
     * Walks the tree depth first in sorted order, collecting file records keyed by forward-slash
     * relative path and every subfolder.
     */
    private void inventoryTree(Path root,
                               Path current,
                               Map<String, JsonObject> inventory,
                               List<Path> directories) throws Exception {
        TrialLease.requireSafeDirectories(current);
        for (Path path : listSorted(current)) {
            checkInterrupt();
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                directories.add(path);
                inventoryTree(root, path, inventory, directories);
            } else if (path.equals(root.resolve(".vcf-trial.lock"))) {
                TrialLease.requireRegularFile(path);
                JsonObject record = new JsonObject();
                record.addProperty("size", Files.size(path));
                record.addProperty("lease", true);
                record.addProperty("modified", Files.getLastModifiedTime(path).toString());
                inventory.put(relativeKey(root, path), record);
            } else {
                progressLog.accept("Checking cleanup file: " + path);
                inventory.put(relativeKey(root, path), fingerprint(path));
            }
        }
    }

    /**
     * Copies one file through a temporary file in the destination folder. An existing destination
     * is accepted only if it already matches the record, which lets an interrupted copy resume.
     */
    private void copyArchivedFile(Path source,
                                  Path destination,
                                  JsonObject record) throws IOException {
        checkInterrupt();
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            if (!matchesRecord(destination, record))
                throw new IOException("Archive destination collision: " + destination);
            return;
        }
        ensureDirectory(destination.getParent());
        Path temp = Files.createTempFile(destination.getParent(), ".copy-", ".part");
        try {
            try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
                    FileChannel output = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[1024 * 1024];
                int read;
                // The interrupt and lease check runs once per 1 MiB block, so large copies stop
                // promptly.
                while ((read = input.read(buffer)) != -1) {
                    checkInterrupt();
                    ByteBuffer window = ByteBuffer.wrap(buffer, 0, read);
                    while (window.hasRemaining()) output.write(window);
                }
                output.force(true);
            }
            // Both the copy and the source must still match the record, so a source that changed
            // during the copy is not published.
            if (!matchesRecord(temp, record) || !matchesRecord(source, record))
                throw new IOException("History changed during archival copy");
            Files.move(temp, destination);
            trace.onOutput("copied", destination);
        } finally {
            // After a successful move the temp file no longer exists, so this only removes it
            // after a failure.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Writes the bytes to a synced temp file and renames it into place. The move has no replace
     * option, so it fails if the target appeared meanwhile.
     */
    private void publishBytes(Path target, byte[] bytes) throws IOException {
        checkInterrupt();
        if (!Files.exists(target.getParent(), LinkOption.NOFOLLOW_LINKS)) ensureDirectory(target.getParent());
        else TrialLease.requireSafeDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), ".publish-", ".part");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Creates missing folders from the top down by recursing to the parent first; for example,
     * with history present, history/A/x creates A and then x. Paths outside the current history
     * folder are refused, except the history and trial roots themselves.
     */
    private void ensureDirectory(Path directory) throws IOException {
        Path normalized = directory.toAbsolutePath().normalize();
        if (!normalized.startsWith(historyRoot) && !directory.equals(historyRoot) && !directory.equals(trialRoot))
            throw new IOException("Archive path outside target");
        if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            TrialLease.requireSafeDirectories(directory);
            return;
        }
        ensureDirectory(directory.getParent());
        Files.createDirectory(directory);
        TrialLease.requireSafeDirectories(directory);
    }

    /**
     * Besides checking the thread's interrupt flag, this also re-verifies the current trial's
     * lease, so every loop that calls it stops once that lease is lost.
     */
    private void checkInterrupt() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("History cleanup paused");
        guard.verifyOwnership();
    }

    /**
     * Each deferral is kept for the summary, logged and recorded as an event; the reason is the
     * exception's toString text.
     */
    private void deferCleanup(Path path, Exception exception) {
        Map<String, Object> record = Map.of("path", path, "reason", exception.toString());
        deferredCleanups.add(record);
        progressLog.accept("History cleanup deferred: " + path + ": " + exception);
        events.recordEvent("VCF_HISTORY_CLEANUP_DEFERRED", record);
    }

    private static JsonObject readJsonFile(Path path) throws IOException {
        TrialLease.requireRegularFile(path);
        // Management records over 4 MiB (4194304 bytes) are refused before parsing; content that
        // is not a JSON object throws from getAsJsonObject.
        if (Files.size(path) > 4194304L)
            throw new IOException("Oversized management record: " + path);
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    private static List<Path> listSorted(Path directory) throws IOException {
        TrialLease.requireSafeDirectories(directory);
        try (Stream<Path> stream = Files.list(directory)) {
            // Sorting gives a stable order for inventories and manifests, which the equality check
            // on an existing manifest depends on.
            return stream.sorted().toList();
        }
    }

    private static Path resolveInside(Path base, String relative) throws IOException {
        // Normalizing first means "../x" cannot escape, and a path such as "." that resolves to
        // the base itself is also refused.
        Path result = base.resolve(relative).normalize();
        if (!result.startsWith(base) || result.equals(base)) throw new IOException("Archive path escapes scope");
        return result;
    }

    private static String relativeKey(Path base, Path path) {
        // Keys always use forward slashes, so manifests compare equally whatever the platform
        // separator is.
        return base.relativize(path).toString().replace('\\', '/');
    }

    private static String fileKey(Path path) throws IOException {
        // String.valueOf turns a null file key into the text "null", which is then compared like
        // any other value.
        return String.valueOf(Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS).fileKey());
    }

    private static String creationTime(Path path) throws IOException {
        return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
                .creationTime().toString();
    }

    private static JsonObject fingerprint(Path path) throws IOException {
        TrialLease.requireRegularFile(path);
        return TrialPlan.toJson(PipelineArtifactChecks.fingerprint(path)).getAsJsonObject();
    }

    private static JsonObject withRelative(JsonObject record, String relative) {
        // The copy keeps the shared inventory record free of the added "relative" property.
        JsonObject copy = record.deepCopy();
        copy.addProperty("relative", relative);
        return copy;
    }

    /**
     * Sizes must always match. For a lease record, the current record must also be a lease with an
     * equal "modified" value; otherwise both need an equal "sha256".
     */
    private static boolean sameFingerprint(JsonObject current, JsonObject expected) {
        return current.get("size").equals(expected.get("size")) && (expected.has("lease")
                ? current.has("lease") && current.get("modified").equals(expected.get("modified"))
                : current.has("sha256") && current.get("sha256").equals(expected.get("sha256")));
    }

    private static boolean matchesRecord(Path path, JsonObject record) throws IOException {
        // Lease records are compared with the file on disk by size and parsed instant, without
        // hashing.
        if (record.has("lease")) {
            TrialLease.requireRegularFile(path);
            return Files.size(path) == record.get("size").getAsLong()
                    && Files.getLastModifiedTime(path).toInstant()
                    .equals(Instant.parse(record.get("modified").getAsString()));
        }
        return sameFingerprint(fingerprint(path), record);
    }

    private static boolean matchesSizeAndTime(Path path, JsonObject record) throws IOException {
        TrialLease.requireRegularFile(path);
        // A record without "modified" is matched on size alone.
        return Files.size(path) == record.get("size").getAsLong()
                && (!record.has("modified") || Files.getLastModifiedTime(path).toInstant()
                .equals(Instant.parse(record.get("modified").getAsString())));
    }

    /**
     * The marker depends only on the folder name and owner id, so it can be rebuilt and compared
     * at any later step.
     */
    private static byte[] markerBytes(Path trial) {
        JsonObject marker = new JsonObject();
        marker.addProperty("schema", 1);
        marker.addProperty("source_name", trial.getFileName().toString());
        marker.addProperty("source_owner", TrialLease.readOwnerId(trial));
        return marker.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Records the marker in the inventory as a size and SHA-256 hex digest of the exact bytes that
     * will be written.
     */
    private static JsonObject digestRecord(String relative, byte[] bytes) throws NoSuchAlgorithmException {
        JsonObject record = new JsonObject();
        record.addProperty("relative", relative);
        record.addProperty("size", bytes.length);
        record.addProperty("sha256", java.util.HexFormat.of()
                .formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes)));
        return record;
    }

    /**
     * Searches a configuration value recursively for any "path" string inside the candidate
     * folder. For example, {"samples":[{"path":"/d/fastq-to-vcf.A/x.fq"}]} matches
     * /d/fastq-to-vcf.A, because startsWith compares whole path elements. Relative paths resolve
     * against the working directory.
     */
    private static boolean referencesPath(JsonElement element, Path candidate) {
        if (element == null || element.isJsonNull()) return false;
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) if (referencesPath(item, candidate)) return true;
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("path") && entry.getValue().isJsonPrimitive()) {
                    try {
                        Path configured = Path.of(entry.getValue().getAsString()).toAbsolutePath().normalize();
                        if (configured.startsWith(candidate)) return true;
                    } catch (RuntimeException ignored) {
                        // A path that cannot be parsed counts as a reference, so retirement is
                        // blocked rather than assumed harmless.
                        return true;
                    }
                }
                if (referencesPath(entry.getValue(), candidate)) return true;
            }
        }
        return false;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Callers write "throw rethrowUnchecked(...)" so the compiler treats the statement as
        // ending; the method itself never returns.
        throw (T) thrown;
    }


    /** What is archived from an old trial: every file's record, the metadata copied, its folders. */
    private record ArchivePlan(LinkedHashMap<String, JsonObject> inventory, Set<String> files, List<Path> directories,
                               JsonObject run, JsonObject state) {}

}
