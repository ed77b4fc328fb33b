/*
 * Checks that the tasks follow an order consistent with the plan, then seals the plan and freezes
 * that order. Each task must be declared and must never delete reference data or a directory
 * containing it. Reference outputs may only come before any sample work, and each sample's tasks
 * must be contiguous.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;

import jp.elvera.framework.rnaseq.task.PublishableTask;

/** Validates and freezes the exact task order of the current run. */
final class TaskOrderValidator {
	private TaskOrderValidator() {
	}

	static void validateTaskOrder(TrialPlan plan, Collection<PublishableTask> tasks) {
		var reference = plan.getRoot().resolve("reference");
		String currentSample = null;
		var completedSamples = new HashSet<String>();
		for (PublishableTask task : tasks) {
			PlanNode node = plan.getNode(task);
			if (node == null)
				throw new IllegalArgumentException("Undeclared task");
			for (Path deletion : node.deletions)
				if (deletion.startsWith(reference) || reference.startsWith(deletion))
					throw new IllegalArgumentException(
							"Common reference data must be retained: " + deletion);
			if (node.outputs.stream().anyMatch(path -> path.startsWith(reference))
					&& currentSample != null)
				throw new IllegalArgumentException(
						"Common reference preparation must precede sample processing");
			// Tasks with an empty sample leave the current sample unchanged. For example, samples
			// in the order A, B, A throw here because A is already complete.
			if (!node.sample.isEmpty() && !node.sample.equals(currentSample)) {
				if (completedSamples.contains(node.sample))
					throw new IllegalArgumentException(
							"Sample processing is interleaved: " + node.sample);
				if (currentSample != null)
					completedSamples.add(currentSample);
				currentSample = node.sample;
			}
		}
		plan.seal();
		plan.freeze(tasks);
	}
}
