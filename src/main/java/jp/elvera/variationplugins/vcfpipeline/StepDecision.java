package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;
import java.util.List;

/** What resume planning decided for one planned step, and why. */
final class StepDecision {
	final PlanNode task;
	final StepAction action;
	/**
	 * The outputs the decision covers.
	 */
	final List<Path> paths;
	/**
	 * The reused history; null unless the action is REUSE.
	 */
	final HistoryEntry entry;
	final String reason;

	/**
	 * The references are stored as given, without copying, and node() returns the same PlanNode as
	 * task.
	 */
	StepDecision(PlanNode task, StepAction action, List<Path> paths, HistoryEntry entry, String reason) {
		this.task = task;
		this.action = action;
		this.paths = paths;
		this.entry = entry;
		this.reason = reason;
	}

	PlanNode node() {
		return task;
	}

	StepAction action() {
		return action;
	}
}
