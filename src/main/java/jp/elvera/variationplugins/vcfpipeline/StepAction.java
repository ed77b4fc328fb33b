/*
 * Per-step outcome: execute, reuse validated history, or leave the step out.
 */
package jp.elvera.variationplugins.vcfpipeline;

enum StepAction {
	RUN, REUSE, OMIT
}
