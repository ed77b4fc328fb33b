/*
 * Decides, for each step of a trial's plan, whether to run it, reuse a validated history entry or
 * omit it. It works backward from the artifacts that must exist at the end. requireArtifact maps
 * each needed path to its producing step and queues that step. plan() drains the queue, asks the
 * CandidateFinder for history and validates it; otherwise it marks the step RUN and requires its
 * inputs. Reused steps whose companions are not reused with identical hashes are rejected and
 * re-queued until nothing changes. All state is keyed by PlanNode identity, and an instance plans
 * once.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

final class ResumePlanner {

	private final TrialPlan trial;
	private final Map<PlanNode, String> signatures;
	private final CandidateFinder finder;
	/**
	 * Output path to producing step; a later step listing the same path replaces the earlier one.
	 */
	private final Map<Path, PlanNode> producersByPath = new LinkedHashMap<>();
	/**
	 * Plan position of each step, used to refuse companions produced by a later step.
	 */
	private final Map<PlanNode, Integer> order = new IdentityHashMap<>();
	/**
	 * Outputs that some consumer needs from each step; growth of this set re-queues the step.
	 */
	private final Map<PlanNode, Set<Path>> requiredOutputs = new IdentityHashMap<>();
	private final Map<PlanNode, StepDecision> decisions = new IdentityHashMap<>();
	/**
	 * Companion files each reused step relies on, rechecked after every drain of the queue.
	 */
	private final Map<PlanNode, List<CompanionFile>> reusedCompanions = new IdentityHashMap<>();
	/**
	 * Mirrors the queue's contents so a step sits in it at most once.
	 */
	private final Set<PlanNode> queued = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Steps whose history must not be offered again after failing validation.
	 */
	private final Set<PlanNode> rejectedCandidates = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Steps already decided RUN; they skip the finder even when more outputs are later required.
	 */
	private final Set<PlanNode> forcedRuns = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<PlanNode, String> rejectionReasons = new IdentityHashMap<>();
	private final Deque<PlanNode> queue = new ArrayDeque<>();
	private boolean planned;

	ResumePlanner(TrialPlan trial, Map<PlanNode, String> signatures, CandidateFinder finder) {
		this.trial = trial;
		// Copied into an identity map so lookups match PlanNode instances, not equals.
		this.signatures = new IdentityHashMap<>(signatures);
		this.finder = finder;
		for (var task : trial.getPlan()) {
			order.put(task, order.size());
			for (var output : task.outputs) {
				// requireArtifact looks paths up after toAbsolutePath().normalize(), so an output
				// is found only if stored in that form.
				producersByPath.put(output, task);
			}
		}
	}

	/**
	 * These kinds never get REUSE or OMIT, and their inputs are always required.
	 */
	private static boolean isAlwaysRun(PlanNode task) {
		return switch (task.kind) {
		case DIRECTORY, VERSIONS, COUNT, SUMMARY, DELETE -> true;
		default -> false;
		};
	}

	private static void checkInterrupted() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("VCF resume planning interrupted");
		}
	}

	@SneakyThrows
	OutputPlan plan() {
		// Planning state is never reset, so a second call would reuse stale decisions.
		if (planned) {
			throw new IllegalStateException("Resume planner is single-use");
		}
		planned = true;
		checkInterrupted();
		// Requested artifacts are outputs of reusable steps, minus anything under a deleted path
		// and, in a sealed trial, minus files under root/reference. For example, deleting /t/tmp
		// drops /t/tmp/a.bam.
		var allDeletedPaths = trial.getPlan().stream().flatMap(task -> task.deletions.stream()).toList();
		var requestedArtifacts = trial.getPlan().stream().filter(task -> !isAlwaysRun(task))
				.flatMap(task -> task.outputs.stream())
				.filter(output -> allDeletedPaths.stream().noneMatch(output::startsWith))
				.filter(output -> !trial.isSealed() || !output.startsWith(trial.getRoot().resolve("reference")))
				.toList();
		// Walking the outputs in reverse queues the producers of later outputs first.
		for (var output : requestedArtifacts.reversed()) {
			requireArtifact(output);
		}
		for (var task : trial.getPlan()) {
			if (isAlwaysRun(task)) {
				for (var input : task.inputs) {
					requireArtifact(input);
				}
			}
		}
		boolean changed;
		do {
			while (!queue.isEmpty()) {
				checkInterrupted();
				var task = queue.removeFirst();
				queued.remove(task);
				if (isAlwaysRun(task)) {
					continue;
				}
				// Only outputs some consumer asked for are passed to the finder and recorded in
				// the decision.
				var requested = task.outputs.stream().filter(requiredOutputs.getOrDefault(task, Set.of())::contains)
						.toList();
				if (requested.isEmpty()) {
					continue;
				}
				if (!signatures.containsKey(task)) {
					throw new IOException("Missing current dependency signature: " + task.key);
				}
				// A rejected or forced step stays RUN when re-queued with more outputs, instead of
				// being offered history again.
				Optional<HistoryEntry> candidate = rejectedCandidates.contains(task) || forcedRuns.contains(task)
						? Optional.empty()
						: finder.find(task, requested, signatures.get(task));
				if (candidate.isPresent()) {
					try {
						// Companions become required artifacts, so their producers are planned
						// too.
						var companions = validateCandidate(task, requested, candidate.get());
						reusedCompanions.put(task, companions);
						decisions.put(task, new StepDecision(task, StepAction.REUSE, List.copyOf(requested),
								candidate.get(), "Validated history covers the required outputs"));
						for (var companion : companions) {
							requireArtifact(companion.path);
						}
						continue;
					} catch (InterruptedIOException e) {
						throw e;
					} catch (IOException | RuntimeException e) {
						rejectedCandidates.add(task);
						rejectionReasons.put(task, "Cached validation rejected: " + e.getMessage());
					}
				}
				forcedRuns.add(task);
				// A step turned to RUN no longer takes part in the companion check below.
				reusedCompanions.remove(task);
				decisions.put(task,
						new StepDecision(task, StepAction.RUN, List.copyOf(requested), null,
								rejectionReasons.getOrDefault(task,
										"No compatible validated history covers the required outputs")));
				for (var input : task.inputs) {
					requireArtifact(input);
				}
				// These kinds also need the first output of the first DICTIONARY step; without
				// one, planning fails.
				if (List.of(TaskKind.BED, TaskKind.INTERVALS, TaskKind.SCATTER).contains(task.kind)) {
					var dictionary = trial.getPlan().stream()
							.filter(candidateDictionary -> candidateDictionary.kind == TaskKind.DICTIONARY
									&& !candidateDictionary.outputs.isEmpty())
							.findFirst().orElseThrow(() -> new IOException(
									"No reference dictionary producer for " + task.kind));
					requireArtifact(dictionary.outputs.getFirst());
				}
			}
			changed = false;
			// A reused step whose companions are not reused with the same bytes is re-planned
			for (var entry : List.copyOf(reusedCompanions.entrySet())) {
				var task = entry.getKey();
				for (var companion : entry.getValue()) {
					var producer = producersByPath.get(companion.path);
					var decision = decisions.get(producer);
					if (decision == null || decision.action != StepAction.REUSE
							|| !companion.sha256.equals(expectedOutputs(decision.entry).get(companion.path))) {
						if (rejectedCandidates.add(task)) {
							rejectionReasons.put(task,
									"Validation companion is regenerated or has different bytes; rebuild this step");
							enqueue(task);
							changed = true;
						}
						break;
					}
				}
			}
		} while (changed);
		// One decision per plan step, in plan order; steps never reached default to OMIT.
		var result = new ArrayList<StepDecision>();
		for (var task : trial.getPlan()) {
			if (isAlwaysRun(task)) {
				result.add(new StepDecision(task, StepAction.RUN, List.copyOf(requiredOutputs.getOrDefault(task, Set.of())),
						null, "Control or reporting task always runs"));
				continue;
			}
			result.add(decisions.getOrDefault(task, new StepDecision(task, StepAction.OMIT, List.of(), null,
					"No retained output or remaining consumer requires this step")));
		}
		var finalRetained = requestedArtifacts;
		if (trial.isSealed()) {
			var sealedRetained = new LinkedHashSet<Path>(finalRetained);
			for (var decision : result) {
				if (decision.action == StepAction.OMIT) {
					continue;
				}
				// Reference outputs of a kept step are added back: all outputs for RUN, only the
				// requested paths for REUSE.
				for (var output : decision.action == StepAction.RUN ? decision.task.outputs : decision.paths) {
					if (output.startsWith(trial.getRoot().resolve("reference"))) {
						sealedRetained.add(output);
					}
				}
			}
			finalRetained = List.copyOf(sealedRetained);
		}
		return new OutputPlan(List.copyOf(result), List.copyOf(finalRetained));
	}

	/**
	 * Paths without a producer are treated as external inputs when outside the trial root; inside
	 * it they fail. A step is re-queued only when its required set grows, so an already decided
	 * step is reconsidered for a new output.
	 */
	private void requireArtifact(Path path) throws IOException {
		var normalized = path.toAbsolutePath().normalize();
		var producer = producersByPath.get(normalized);
		if (producer == null) {
			if (normalized.startsWith(trial.getRoot())) {
				throw new IOException("Required artifact has no producer: " + normalized);
			}
			return;
		}
		if (requiredOutputs.computeIfAbsent(producer, ignored -> new LinkedHashSet<>()).add(normalized)) {
			enqueue(producer);
		}
	}

	/**
	 * queued is cleared on removal, so a step can be queued again later.
	 */
	private void enqueue(PlanNode task) {
		if (queued.add(task)) {
			queue.addLast(task);
		}
	}

	@SneakyThrows
	private List<CompanionFile> validateCandidate(PlanNode task, List<Path> requested, HistoryEntry entry) {
		if (!signatures.get(task).equals(entry.json().get("signature").getAsString())
				|| !task.key.equals(entry.json().get("key").getAsString())) {
			throw new IOException("Candidate identity differs");
		}
		var covered = expectedOutputs(entry);
		if (!covered.keySet().containsAll(requested) || !task.outputs.containsAll(covered.keySet())) {
			throw new IOException("Candidate coverage differs from request");
		}
		// Selected validation and outputs take precedence over the full lists when present.
		var validation = entry.json().has("selected_validation") ? entry.json().getAsJsonObject("selected_validation")
				: entry.json().getAsJsonObject("validation");
		var companions = new ArrayList<CompanionFile>();
		for (var item : validation.getAsJsonArray("files")) {
			var object = item.getAsJsonObject();
			var candidatePath = Path.of(object.get("path").getAsString()).toAbsolutePath().normalize();
			if (!candidatePath.startsWith(entry.root())) {
				throw new IOException("Validation file outside source trial");
			}
			var mapped = trial.getRoot().resolve(entry.root().relativize(candidatePath)).normalize();
			if (covered.containsKey(mapped)) {
				if (!covered.get(mapped).equals(object.get("sha256").getAsString())) {
					throw new IOException("Coverage and validation hashes differ");
				}
			} else {
				var dependency = producersByPath.get(mapped);
				if (task.kind != TaskKind.VCF_INDEX || dependency == null || !task.inputs.contains(mapped)
						|| order.get(dependency) >= order.get(task)) {
					throw new IOException("Unknown or forward validation companion");
				}
				companions.add(new CompanionFile(mapped, object.get("sha256").getAsString()));
			}
		}
		return List.copyOf(companions);
	}

	@SneakyThrows
	private Map<Path, String> expectedOutputs(HistoryEntry entry) {
		var result = new HashMap<Path, String>();
		for (var item : (entry.json().has("selected_outputs") ? entry.json().getAsJsonArray("selected_outputs")
				: entry.json().getAsJsonArray("outputs"))) {
			var object = item.getAsJsonObject();
			var path = trial.getRoot().resolve(object.get("relative").getAsString()).normalize();
			var sha256 = object.get("sha256").getAsString();
			if (!path.startsWith(trial.getRoot()) || !sha256.matches("[a-f0-9]{64}")
					|| result.putIfAbsent(path, sha256) != null) {
				throw new IOException("Invalid candidate output coverage");
			}
		}
		return result;
	}

}
