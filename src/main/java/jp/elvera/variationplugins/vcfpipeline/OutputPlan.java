package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;
import java.util.List;

/** The decision for every planned step and the outputs the trial keeps. */
record OutputPlan(List<StepDecision> steps, List<Path> retainedOutputs) {
	/**
	 * Steps are matched by instance.
	 */
	StepDecision stepFor(PlanNode node) {
		// Uses ==, so an equal but distinct PlanNode is not found and the call throws.
		return steps.stream().filter(step -> step.task == node).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Step is not planned: " + node.key));
	}
}
