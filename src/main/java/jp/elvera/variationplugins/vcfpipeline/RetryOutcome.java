package jp.elvera.variationplugins.vcfpipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.elvera.framework.rnaseq.pipeline.PipelineRetryControl;

/** The retry decision for one failure, with its thread reduction if one was saved. */
final class RetryOutcome {
	final PipelineRetryControl.Decision decision;
	/**
	 * This is null when no thread reduction was saved, and eventPayload then leaves out the
	 * "reduction" key.
	 */
	private final ReductionResult reduction;
	/**
	 * Why the thread policy could not be confirmed; null otherwise.
	 */
	private final String failureText;

	RetryOutcome(PipelineRetryControl.Decision decision, ReductionResult reduction) {
		this(decision, reduction, null);
	}

	RetryOutcome(PipelineRetryControl.Decision decision, ReductionResult reduction, String failureText) {
		this.decision = decision;
		this.reduction = reduction;
		this.failureText = failureText;
	}

	ReductionResult reduction() {
		return reduction;
	}

	PipelineRetryControl.Decision status() {
		return decision;
	}

	Map<String, Object> eventPayload() {
		// The decision's payload is copied, so the keys added here never change the decision's own
		// map. The decision keys come first, then "reduction", then "thread_policy_failure".
		Map<String, Object> payload = new LinkedHashMap<>(decision.payload());
		if (reduction != null) payload.put("reduction", reduction.eventPayload());
		if (failureText != null) payload.put("thread_policy_failure", failureText);
		return payload;
	}
}
