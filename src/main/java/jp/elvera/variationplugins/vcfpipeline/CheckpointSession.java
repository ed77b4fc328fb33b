package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;

/**
 * The validated checkpoints of one trial, one file per planned step in ".vcf-checkpoints", named by
 * the step's key. A checkpoint records the owner, the step, its dependency signature, the outputs
 * with their hashes, the validation evidence and the producer's result.
 */
final class CheckpointSession {
	/**
	 * The folder is created directly under the trial root, and each checkpoint in it is named
	 * "<key>.json".
	 */
	static final String DIRECTORY_NAME = ".vcf-checkpoints";

	private final Path trialRoot;
	private final Path directory;

	CheckpointSession(Path trialRoot) {
		// The root is made absolute and normalised, so the startsWith check in find compares paths
		// of the same form.
		this.trialRoot = trialRoot.toAbsolutePath().normalize();
		directory = this.trialRoot.resolve(DIRECTORY_NAME);
	}

	/**
	 * Creates the checkpoint folder with the trial's owner marker, or checks an existing one.
	 */
	void open(String owner) throws IOException {
		// NOFOLLOW_LINKS makes a symbolic link with this name count as existing, so nothing is
		// created through it, and requireSafeDirectories then checks what is there.
		if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
			Files.createDirectory(directory);
			// The owner marker is written only when the folder is new; an existing folder keeps
			// its marker, which must then equal owner.
			Files.writeString(directory.resolve(".subio-directory-owner"), owner);
		}
		TrialLease.requireSafeDirectories(directory);
		if (!owner.equals(TrialLease.readOwnerId(directory))) throw new IOException("Checkpoint directory owner changed");
	}

	/**
	 * Saves a validated step; the outputs are recorded with their fingerprints, taken from files
	 * or read again when missing there. An output that is in neither, one a reused step's history
	 * had already deleted, is not recorded.
	 */
	void save(TrialPlan plan, PlanNode node, String owner, String signature, Map<String, Object> validation,
			Map<String, Object> result, Map<Path, Map<String, Object>> files) throws IOException {
		// Calling open on every save repeats the owner and safety checks before each write.
		open(owner);
		JsonArray outputs = new JsonArray();
		for (Path output : node.outputs) {
			if (!files.containsKey(output) && !Files.exists(output, LinkOption.NOFOLLOW_LINKS)) continue;
			Map<String, Object> fingerprint = files.containsKey(output) ? files.get(output) : PipelineArtifactChecks.fingerprint(output);
			JsonObject record = new JsonObject();
			record.addProperty("relative", plan.relativeOutput(output));
			// The hash and size are copied from the fingerprint map, which must contain both
			// "sha256" and "size".
			record.addProperty("sha256", fingerprint.get("sha256").toString());
			record.addProperty("size", ((Number) fingerprint.get("size")).longValue());
			outputs.add(record);
		}
		JsonObject checkpoint = new JsonObject();
		checkpoint.addProperty("owner", owner);
		checkpoint.addProperty("status", "validated");
		checkpoint.addProperty("key", node.key);
		checkpoint.addProperty("kind", node.kind.name());
		checkpoint.addProperty("signature", signature);
		checkpoint.add("outputs", outputs);
		JsonObject validationRecord = TrialPlan.toJson(validation).getAsJsonObject();
		// A malformed validation record throws IOException here, before any file is written.
		validateRecord(validationRecord);
		checkpoint.add("validation", validationRecord);
		// A null result is stored as an empty object, so a later read always finds an object.
		checkpoint.add("result", TrialPlan.toJson(result == null ? Map.of() : result));
		Path target = directory.resolve(node.key + ".json");
		// The temporary file is created in the same folder, so the atomic move stays on one file
		// system.
		Path temp = Files.createTempFile(directory, ".checkpoint-", ".part");
		try {
			Files.writeString(temp, checkpoint.toString(), StandardCharsets.UTF_8);
			// A checkpoint of an earlier attempt of the same step is replaced.
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// After a successful move the temporary file no longer exists and this does nothing;
			// after a failure it removes the partial file.
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Returns this trial's checkpoint of the task when its identity and signature match and every
	 * requested output is recorded and still present with its recorded hash. Outputs no longer
	 * present are left out through "selected_outputs" and "selected_validation".
	 */
	Optional<JsonObject> find(TrialPlan plan, PlanNode task, List<Path> sources, String signature,
			Consumer<String> log) throws IOException, InterruptedException {
		Path file = directory.resolve(task.key + ".json");
		if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
		TrialLease.requireSafeDirectories(directory);
		TrialLease.requireRegularFile(file);
		String owner = TrialLease.readOwnerId(trialRoot);
		if (!owner.equals(TrialLease.readOwnerId(directory))) throw new IOException("Checkpoint directory owner changed");
		// The limit is 4 MiB (4,194,304 bytes) and is checked before the whole file is read into
		// memory.
		if (Files.size(file) > 4 * 1024 * 1024) throw new IOException("Oversized checkpoint");
		JsonObject checkpoint = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		// Any mismatch in owner, status, key, kind or signature is a miss that is logged and
		// returns empty, not an error.
		if (!owner.equals(checkpoint.get("owner").getAsString()) || !"validated".equals(checkpoint.get("status").getAsString())
				|| !task.key.equals(checkpoint.get("key").getAsString()) || !task.kind.name().equals(checkpoint.get("kind").getAsString())
				|| !signature.equals(checkpoint.get("signature").getAsString())) {
			log.accept("Checkpoint does not match the current step: " + file);
			return Optional.empty();
		}
		// An invalid validation record throws IOException rather than counting as a miss.
		validateRecord(checkpoint.getAsJsonObject("validation"));
		Set<String> requested = new HashSet<>();
		for (Path source : sources) requested.add(plan.relativeOutput(source));
		JsonArray selected = new JsonArray();
		Set<Path> dropped = new HashSet<>();
		for (JsonElement element : checkpoint.getAsJsonArray("outputs")) {
			if (Thread.currentThread().isInterrupted()) throw new InterruptedException("VCF checkpoint reading interrupted");
			JsonObject output = element.getAsJsonObject();
			String relative = output.get("relative").getAsString();
			// A relative path such as "../x" normalises to a path outside the root, and the
			// startsWith check below rejects it with IOException.
			Path path = trialRoot.resolve(relative).normalize();
			if (!path.startsWith(trialRoot)) throw new IOException("Checkpoint output outside trial");
			// Every recorded output that still exists is hashed again, so the time spent here
			// grows with the total output size.
			if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && matches(path, output)) {
				selected.add(output);
				requested.remove(relative);
			} else if (requested.contains(relative)) {
				log.accept("Checkpoint output missing or changed: " + path);
				return Optional.empty();
			} else {
				// An output that was not requested and is missing or changed is only left out of
				// the result.
				dropped.add(path);
			}
		}
		// Whatever is left in requested was asked for but never recorded in the checkpoint.
		if (!requested.isEmpty()) {
			log.accept("Checkpoint does not record " + requested + ": " + file);
			return Optional.empty();
		}
		JsonObject result = checkpoint.deepCopy();
		// selected_outputs and selected_validation are added only when something was dropped;
		// otherwise the stored outputs and validation are used as they are.
		if (!dropped.isEmpty()) {
			JsonObject validation = checkpoint.getAsJsonObject("validation").deepCopy();
			JsonArray files = new JsonArray();
			for (JsonElement element : validation.getAsJsonArray("files"))
				if (!dropped.contains(Path.of(element.getAsJsonObject().get("path").getAsString()).toAbsolutePath().normalize()))
					files.add(element);
			validation.add("files", files);
			result.add("selected_outputs", selected);
			result.add("selected_validation", validation);
		}
		return Optional.of(result);
	}

	/**
	 * A validation record must list its files with absolute paths, SHA-256 hashes and sizes.
	 */
	static void validateRecord(JsonObject validation) throws IOException {
		// Missing fields, wrong JSON types, a missing "files" array and a fractional size all
		// raise RuntimeException, which is reported as IOException. For example, a size of 0
		// passes, while 1.5 or -1 fails.
		try {
			for (JsonElement element : validation.getAsJsonArray("files")) {
				JsonObject file = element.getAsJsonObject();
				if (!Path.of(file.get("path").getAsString()).isAbsolute()
						|| !file.get("sha256").getAsString().matches("[a-f0-9]{64}")
						|| file.get("size").getAsBigDecimal().toBigIntegerExact().signum() < 0)
					throw new IOException("Invalid validation file record");
			}
		} catch (RuntimeException e) {
			throw new IOException("Invalid validation record", e);
		}
	}

	private static boolean matches(Path path, JsonObject record) {
		// The path must be a regular file before it is hashed.
		TrialLease.requireRegularFile(path);
		Map<String, Object> fingerprint = PipelineArtifactChecks.fingerprint(path);
		// Both the hash and the size must match the recorded values.
		return fingerprint.get("sha256").equals(record.get("sha256").getAsString())
				&& ((Number) fingerprint.get("size")).longValue() == record.get("size").getAsLong();
	}
}
