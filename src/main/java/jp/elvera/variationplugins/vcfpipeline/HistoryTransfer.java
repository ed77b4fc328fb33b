/*
 * Reuses a validated step from another trial. It checks the history's signature and key against
 * the requested step, then holds that trial's lease while copying each recorded output into the
 * current trial. Afterwards it loads and checks the saved result against the current root. The
 * current trial's lease is verified before the work starts and after each copy, and the history
 * trial's lease is verified before and after the copy loop.
 */
package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;

import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;

/**
 * Copies the outputs a validated history covers into the current trial, under the leases of both
 * trials, and loads the history's saved result for the current trial.
 */
final class HistoryTransfer {
	private final HistoryResumer resumer;
	private final HistoryEntry history;
	private final PlanNode desired;
	private final String signature;
	private final TrialLease trialLease;

	HistoryTransfer(HistoryResumer resumer, HistoryEntry history, PlanNode desired, String signature,
			TrialLease trialLease) {
		this.resumer = resumer;
		this.history = history;
		this.desired = desired;
		this.signature = signature;
		this.trialLease = trialLease;
	}

	/**
	 * Each copy goes to a temporary file beside its destination and is moved in only when its hash
	 * matches the checkpoint; an existing destination is never replaced.
	 */
	Map<String, Object> run() throws IOException {
		trialLease.verifyOwnership();
		JsonObject json = history.json();
		// Nothing is copied when the history belongs to another step key or another dependency
		// signature.
		if (!signature.equals(json.get("signature").getAsString()) || !desired.key.equals(json.get("key").getAsString()))
			throw new IOException("History checkpoint differs from the requested step");
		Path root = resumer.trial.getRoot();
		try (var lease = TrialLease.acquire(history.root())) {
			resumer.verifier.verify(history.root());
			lease.verifyOwnership();
			// When selected_outputs is present, it holds only the outputs still present in that
			// trial, as CheckpointSession.find records them; otherwise every recorded output is
			// copied.
			for (JsonElement element : json.has("selected_outputs") ? json.getAsJsonArray("selected_outputs")
					: json.getAsJsonArray("outputs")) {
				HistoryResumer.checkInterrupted();
				JsonObject output = element.getAsJsonObject();
				String relative = output.get("relative").getAsString();
				Path source = history.root().resolve(relative).normalize();
				Path target = root.resolve(relative).normalize();
				// Both paths are normalized first. A relative path that climbs out of the history
				// root, or a target the plan does not declare, is rejected before any copy.
				if (!source.startsWith(history.root()) || !resumer.isDeclaredOutput(target))
					throw new IOException("History output is not a declared output: " + relative);
				resumer.createDirectories(target.getParent());
				TrialLease.requireRegularFile(source);
				Path temp = Files.createTempFile(target.getParent(), ".transfer-", ".part");
				try {
					Files.copy(source, temp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					Map<String, Object> copied = PipelineArtifactChecks.fingerprint(temp);
					if (!copied.get("sha256").equals(output.get("sha256").getAsString())
							|| ((Number) copied.get("size")).longValue() != output.get("size").getAsLong())
						throw new IOException("History output changed during transfer: " + source);
					// This move has no REPLACE_EXISTING, so an existing destination makes it fail,
					// and finally removes the temporary file.
					Files.move(temp, target);
				} finally {
					Files.deleteIfExists(temp);
				}
				trialLease.verifyOwnership();
				if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Transfer failed: " + target);
			}
			lease.verifyOwnership();
		}
		// This runs after the history lease is closed and uses only the checkpoint JSON already in
		// memory and the two roots.
		Map<String, Object> result = HistoryResumer.loadSavedResult(desired, json.getAsJsonObject("result"), history.root(), root);
		HistoryResumer.verifySavedOutputs(desired, result);
		resumer.logger.accept("Reused validated history: " + history.root() + " for " + desired.key);
		return result;
	}
}
