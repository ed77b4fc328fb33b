/*
 * Finds earlier fastq-to-vcf run directories next to the current trial root whose saved checkpoint
 * can stand in for a task, and checks them before reuse. findResumableHistory walks the sibling
 * directories in reverse name order. It gates each one through isResumable, checks it again under
 * a TrialLease, runs the injected HistoryVerifier, and then asks CheckpointSession for a matching
 * checkpoint. loadSavedResult rebuilds the saved result, rewriting paths under the old root to the
 * current root, and the result is cross-checked against the report files still on disk in the old
 * directory. A failure on one history is logged and the next is tried, but interruption is
 * rethrown.
 */
package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/** Finds resumable histories and creates protected transfers. */
final class HistoryResumer {
	/**
	 * The current run: the parent of its root is scanned for histories, and its plan declares the
	 * outputs.
	 */
	final TrialPlan trial;
	final HistoryVerifier verifier;
	/**
	 * Reports liveness and start time for a recorded process id. The three-argument constructor
	 * plugs in processInfo, and the four-argument one lets the caller supply its own lookup.
	 */
	private final ProcessLookup processLookup;
	/**
	 * Receives one line for each history skipped after an error.
	 */
	final Consumer<String> logger;

	HistoryResumer(TrialPlan trial, HistoryVerifier verifier, Consumer<String> logger) {
		this(trial, verifier, HistoryResumer::processInfo, logger);
	}

	HistoryResumer(TrialPlan trial, HistoryVerifier verifier, ProcessLookup processLookup,
			Consumer<String> logger) {
		this.trial = trial;
		this.verifier = Objects.requireNonNull(verifier);
		this.processLookup = processLookup;
		this.logger = logger;
	}

	/**
	 * Returns the first history, in reverse file-name order, whose metadata, ownership, checkpoint
	 * and on-disk outputs all check out for task. The listing itself runs outside the per-history
	 * try, so its I/O errors propagate.
	 */
	@SneakyThrows
	Optional<HistoryEntry> findResumableHistory(PlanNode task, List<Path> sources, String signature) {
		final List<Path> histories;
		// Candidates are siblings of the current root whose names start with fastq-to-vcf.,
		// excluding the current root itself. Reverse order tries fastq-to-vcf.b before
		// fastq-to-vcf.a.
		try (var stream = Files.list(trial.getRoot().getParent())) {
			histories = stream.filter(
					path -> !path.equals(trial.getRoot()) && path.getFileName()
							.toString().startsWith("fastq-to-vcf."))
					.sorted(Comparator.comparing((Path path) -> path.getFileName().toString())
							.reversed())
					.toList();
		}
		for (Path history : histories) {
			// Checked between candidates so that an interrupt ends the scan instead of being
			// swallowed by the catch below.
			checkInterrupted();
			try {
				// A check without the lock skips unsuitable directories before any lease is taken
				// on them.
				if (!isResumable(history))
					continue;
				try (var lease = TrialLease.acquire(history)) {
					// Repeated once the lease is held, because the metadata may have changed
					// between the first check and acquisition.
					if (!isResumable(history))
						continue;
					// The verifier runs before ownership is confirmed, and an exception from
					// either one skips this history.
					verifier.verify(history);
					lease.verifyOwnership();
					// If no checkpoint matches this task, these sources and this signature, the
					// scan moves on to the next history.
					var checkpoint = new CheckpointSession(history).find(trial, task, sources, signature,
							logger).orElse(null);
					if (checkpoint == null)
						continue;
					// Paths in the saved result are mapped into the current root. The outputs
					// check below maps them back into the history through their path relative to
					// the root.
					Map<String, Object> result = loadSavedResult(task,
							checkpoint.getAsJsonObject("result"), history, trial.getRoot());
					verifySavedOutputsAt(task, result,
							path -> history.resolve(trial.getRoot().relativize(path)));
					// The sources are copied so that later changes to the caller's list do not
					// reach the entry, and the checkpoint JSON is deep-copied for the same reason.
					return Optional.of(new HistoryEntry(history, List.copyOf(sources),
							checkpoint.deepCopy()));
				}
			} catch (InterruptedIOException | InterruptedException error) {
				// Interruption is rethrown so that cancellation stops the whole scan. Any other
				// failure only marks this history as skipped.
				throw error;
			} catch (Exception error) {
				logger.accept("History retained and skipped: " + history + ": " + error);
			}
		}
		return Optional.empty();
	}

	/**
	 * Hands this resumer, the chosen history and the current trial's lease to a new
	 * HistoryTransfer.
	 */
	HistoryTransfer createTransfer(HistoryEntry history, PlanNode desired,
			String signature, TrialLease trialLease) {
		return new HistoryTransfer(this, history, desired, signature, trialLease);
	}

	/**
	 * Creates directory and its missing ancestors inside the current trial root, one level at a
	 * time. It checks the deepest existing ancestor first and the finished path afterwards with
	 * TrialLease.requireSafeDirectories.
	 */
	final void createDirectories(Path directory) throws IOException {
		// Rejects targets outside the current root before anything is created. startsWith compares
		// path elements, not raw text.
		if (!directory.startsWith(trial.getRoot()))
			throw new IOException("Transfer parent outside current trial");
		var missing = new ArrayList<Path>();
		var candidate = directory;
		// Walks upward collecting the missing levels. For example, root/a/b with only root present
		// collects b and then a. NOFOLLOW_LINKS makes a symbolic link count as existing, so it
		// goes to the safety check instead of to createDirectory.
		while (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
			missing.add(candidate);
			candidate = candidate.getParent();
		}
		TrialLease.requireSafeDirectories(candidate);
		// Reversing the list creates parents first, and createDirectory fails if something
		// appeared at a level in the meantime.
		for (Path created : missing.reversed()) {
			Files.createDirectory(created);
		}
		TrialLease.requireSafeDirectories(directory);
	}

	/**
	 * True when any planned task lists path among its outputs. Path equality is exact, so a path
	 * spelled differently but pointing to the same place does not match.
	 */
	final boolean isDeclaredOutput(Path path) {
		return trial.getPlan().stream().anyMatch(task -> task.outputs.contains(path));
	}

	/**
	 * A history qualifies when its name and location, directories, owner id, run.json and
	 * state.json are valid and consistent, and its recorded process is gone, has been replaced, or
	 * is this process with a finished or confirmed-stopped status. Missing or malformed fields
	 * throw, and findResumableHistory logs that as a skip.
	 */
	boolean isResumable(Path path) {
		// Normalizing first means a path such as root/../fastq-to-vcf.x is judged by where it
		// really is.
		Path normalized = path.toAbsolutePath().normalize();
		if (normalized.equals(trial.getRoot()) || !trial.getRoot().getParent().equals(normalized
				.getParent()) || !normalized.getFileName().toString().startsWith("fastq-to-vcf."))
			return false;
		TrialLease.requireSafeDirectories(normalized);
		// Called only for its checks; the owner id it reads is discarded.
		TrialLease.readOwnerId(normalized);
		JsonObject run = readJsonFile(normalized.resolve("run.json"));
		JsonObject state = readJsonFile(normalized.resolve("state.json"));
		JsonObject configuration = run.getAsJsonObject("configuration");
		// Only pipeline fastq-to-vcf, recording version 3 and a connected checkpoint store
		// qualify, and run.json and state.json must carry the same run_id.
		if (configuration == null
				|| !"fastq-to-vcf".equals(configuration.get("pipeline").getAsString())
				|| !"3".equals(configuration.get("vcf_recording_version").getAsString())
				|| !configuration.get("checkpoint_store_connected").getAsBoolean() || !run.get(
						"run_id").equals(state.get("run_id")))
			return false;
		final long pid;
		try {
			// The exact conversions reject fractional or out-of-range ids such as 12.5 or 2^64,
			// and those count as not resumable.
			pid = configuration.get("process_id").getAsBigDecimal().toBigIntegerExact()
					.longValueExact();
		} catch (RuntimeException error) {
			return false;
		}
		if (pid <= 0)
			return false;
		ProcessProbe probe = processLookup.lookup(pid);
		// A process that is no longer alive cannot still be writing this history.
		if (!probe.alive)
			return true;
		// A live process with the same pid but a different start time is another process that
		// reused the id. An unparsable recorded start time refuses the history, and if either
		// start time is absent this check is skipped.
		if (probe.startedAt != null && configuration.has("process_started_at"))
			try {
				if (!probe.startedAt
						.equals(Instant.parse(configuration.get("process_started_at")
								.getAsString())))
					return true;
			} catch (RuntimeException error) {
				return false;
			}
		// A live original process other than this JVM may still be using the history.
		if (pid != ProcessHandle.current().pid())
			return false;
		// This process's own earlier run qualifies only if it succeeded or completed with
		// exclusions, or if it was stopped or closed with process_stop_confirmed set to true.
		String status = state.get("execution_status").getAsString();
		return List.of("succeeded", "completed_with_exclusions").contains(status)
				|| (List.of("stopped", "closed").contains(status) && state.has(
						"last_interruption") && state.getAsJsonObject("last_interruption").has(
								"process_stop_confirmed") && state.getAsJsonObject(
										"last_interruption").get("process_stop_confirmed")
										.getAsBoolean());
	}

	/**
	 * Reads a regular metadata file of at most 4 MiB and parses it; a top level that is not a JSON
	 * object throws from getAsJsonObject.
	 */
	@SneakyThrows
	private static JsonObject readJsonFile(Path file) {
		TrialLease.requireRegularFile(file);
		if (Files.size(file) > 4 * 1024 * 1024)
			throw new IOException("Oversized history metadata");
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}

	/**
	 * Uses ProcessHandle. An unknown pid yields not alive with no start time, and a start instant
	 * the platform cannot report becomes null.
	 */
	private static ProcessProbe processInfo(long pid) {
		var handle = ProcessHandle.of(pid);
		return handle.isEmpty() ? new ProcessProbe(false, null)
				: new ProcessProbe(handle.get().isAlive(), handle.get().info().startInstant()
						.orElse(null));
	}

	/**
	 * The interrupt flag is left set when this throws.
	 */
	static void checkInterrupted() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedIOException("VCF history transfer interrupted");
	}

	/**
	 * Compares sha256 as strings and size as longs, so savedResult's size may be any Number, such
	 * as the BigDecimal that convertJson produces.
	 */
	private static boolean matchesSavedFile(Map<String, Object> savedResult, JsonObject saved) {
		return savedResult.get("sha256").equals(saved.get("sha256").getAsString())
				&& ((Number) savedResult.get("size")).longValue() == saved.get("size")
						.getAsLong();
	}

	/**
	 * Converts the saved JSON into a map with paths remapped from oldRoot to newRoot and stamps in
	 * the task's class. It replaces counts and the alignment rate with checked Long and Float
	 * values. For fastp and HISAT2 tasks it also requires their report path and figures. Failures
	 * surface as IOException.
	 */
	@SneakyThrows
	static Map<String, Object> loadSavedResult(PlanNode task, JsonObject json, Path oldRoot,
			Path newRoot) {
		if (json == null)
			throw new IOException("Missing saved task result");
		// The cast holds because a JSON object always converts to a LinkedHashMap.
		var result = (Map<String, Object>) convertJson(json, null, oldRoot, newRoot);
		result.put("class", task.task.getClass());
		// Counts must be whole, fit in a long and be non-negative, replacing the BigDecimal from
		// convertJson. For example, 12.0 becomes 12L, while 1.5 or -3 raise IOException.
		for (String key : List.of("readsBeforeFiltering", "readsAfterFiltering", "totalCount",
				"passedCount"))
			if (json.has(key))
				try {
					long value = json.get(key).getAsBigDecimal().toBigIntegerExact()
							.longValueExact();
					if (value < 0)
						throw new ArithmeticException("Negative count");
					result.put(key, value);
				} catch (RuntimeException error) {
					throw new IOException("Invalid saved count: " + key, error);
				}
		if (json.has("alignmentRate")) {
			final float rate;
			rate = json.get("alignmentRate").getAsFloat();
			// NaN, infinities and values outside 0 to 1 are refused; the rate is a fraction, so
			// 0.953 means 95.3%.
			if (!Float.isFinite(rate) || rate < 0 || rate > 1)
				throw new IOException("Invalid saved alignment rate");
			result.put("alignmentRate", rate);
		}
		if (task.kind == TaskKind.FASTP) {
			// A fastp result must name an .html report among the task's outputs and carry both
			// read counts.
			verifyReport(task, result, "report", ".html");
			if (!(result.get("readsBeforeFiltering") instanceof Long) || !(result.get(
					"readsAfterFiltering") instanceof Long))
				throw new IOException("Missing fastp counts");
		}
		if (task.kind == TaskKind.HISAT2) {
			// A HISAT2 result must name a .txt summary output and a Float rate.
			verifyReport(task, result, "summary", ".txt");
			if (!(result.get("alignmentRate") instanceof Float))
				throw new IOException("Missing HISAT2 rate");
		}
		return result;
	}

	/**
	 * Requires result[key] to be a Path that this task declares as an output and that has the
	 * given extension. It is applied to remapped paths, so the comparison is made against
	 * current-root outputs.
	 */
	private static void verifyReport(PlanNode task, Map<String, Object> result, String key,
			String extension) throws IOException {
		if (!(result.get(key) instanceof Path path) || !task.outputs.contains(path) || !path
				.getFileName().toString().endsWith(extension))
			throw new IOException("Saved report does not match output role: " + key);
	}

	/**
	 * Checks the outputs where they are, for a result whose paths already point at the real files.
	 */
	static void verifySavedOutputs(PlanNode task, Map<String, Object> result) {
		verifySavedOutputsAt(task, result, path -> path);
	}

	/**
	 * Reads the reports through resolver and checks them against the saved result. For fastp,
	 * total_reads before and after filtering must equal the saved counts; for HISAT2, the single
	 * overall alignment rate must match the saved rate. Other task kinds pass unchecked.
	 */
	@SneakyThrows
	private static void verifySavedOutputsAt(PlanNode task, Map<String, Object> result,
			Function<Path, Path> resolver) {
		if (task.kind == TaskKind.FASTP) {
			// The fastp JSON is found by its .json extension among the declared outputs, not taken
			// from the result map.
			Path report = resolver.apply(task.outputs.stream()
					.filter(path -> path.getFileName().toString().endsWith(".json"))
					.findFirst().orElseThrow(() -> new IOException("No fastp JSON role")));
			JsonObject json = readJsonFile(report).getAsJsonObject("summary");
			try {
				// A missing field, a fraction or a null saved count throws a RuntimeException,
				// which is reported as invalid counts. The mismatch IOException is not a
				// RuntimeException, so it passes through unchanged.
				if (json.getAsJsonObject("before_filtering").get("total_reads")
						.getAsBigDecimal().longValueExact() != ((Long) result
								.get("readsBeforeFiltering")).longValue() || json
										.getAsJsonObject("after_filtering").get("total_reads")
										.getAsBigDecimal().longValueExact() != ((Long) result
												.get("readsAfterFiltering")).longValue())
					throw new IOException(
							"Saved fastp counts differ from validated JSON");
			} catch (RuntimeException error) {
				throw new IOException("Invalid fastp JSON counts", error);
			}
		}
		if (task.kind == TaskKind.HISAT2) {
			Path summary = resolver.apply((Path) result.get("summary"));
			TrialLease.requireRegularFile(summary);
			if (Files.size(
					summary) > 4 * 1024 * 1024)
				throw new IOException("Oversized HISAT2 summary");
			// Accepts either wording on a line of its own, such as "Overall alignment rate:
			// 95.30%" or "95.30% overall alignment rate", allowing spaces or tabs around it and an
			// optional CR.
			final Matcher matcher = Pattern
					.compile(
							"(?m)^[\\t ]*(?:Overall alignment rate:[\\t ]*([0-9]+(?:\\.[0-9]+)?)%|([0-9]+(?:\\.[0-9]+)?)% overall alignment rate)[\\t ]*\\r?$")
					.matcher(Files.readString(summary));
			if (!matcher.find())
				throw new IOException("Missing HISAT2 overall alignment rate");
			// Uses whichever group matched; 95.30 becomes 0.953.
			final float parsedRate = Float
					.parseFloat(matcher.group(1) != null ? matcher.group(1) : matcher.group(2))
					/ 100;
			// The saved rate must agree within 1e-6. A second matching line makes the summary
			// ambiguous, so it is refused too.
			if (!Float.isFinite(parsedRate) || parsedRate < 0 || parsedRate > 1
					|| Math.abs(parsedRate - (Float) result.get("alignmentRate")) > 1e-6f
					|| matcher.find())
				throw new IOException(
						"Saved HISAT2 rate differs from validated summary");
		}
	}

	/**
	 * Recursively turns Gson elements into plain Java values: objects become insertion-ordered
	 * maps, arrays become lists, and JSON null becomes null. Booleans stay Boolean, numbers become
	 * BigDecimal and strings stay String, except that strings under path-bearing keys become
	 * normalized absolute Paths, moved from oldRoot to newRoot when they lie inside it.
	 */
	static Object convertJson(JsonElement json, String key, Path oldRoot, Path newRoot) {
		if (json == null || json.isJsonNull())
			return null;
		if (json.isJsonObject()) {
			var map = new LinkedHashMap<String, Object>();
			for (var entry : json.getAsJsonObject().entrySet())
				map.put(entry.getKey(),
						convertJson(entry.getValue(), entry.getKey(), oldRoot, newRoot));
			return map;
		}
		if (json.isJsonArray()) {
			var list = new ArrayList<Object>();
			for (JsonElement item : json.getAsJsonArray())
				list.add(convertJson(item, key, oldRoot, newRoot));
			return list;
		}
		var primitive = json.getAsJsonPrimitive();
		if (primitive.isBoolean())
			return primitive.getAsBoolean();
		if (primitive.isNumber())
			return primitive.getAsBigDecimal();
		String text = primitive.getAsString();
		if (key != null && List.of("source", "sources", "destination", "destinations", "report",
				"summary", "referenceSequence", "executable", "index", "gatkJar",
				"javaExecutable", "unmapped", "aligned", "metrics", "knownSites").contains(key)) {
			// Relative strings resolve against the working directory. oldRoot/x/y.bam becomes
			// newRoot/x/y.bam, while paths outside oldRoot are made absolute but not moved.
			var current = Path.of(text).toAbsolutePath().normalize();
			return current.startsWith(oldRoot) ? newRoot.resolve(oldRoot.relativize(current))
					.normalize() : current;
		}
		return text;
	}
}
