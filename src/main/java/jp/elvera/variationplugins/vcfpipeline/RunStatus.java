/*
 * The states that RunLifecycle moves a run through.
 */
package jp.elvera.variationplugins.vcfpipeline;

enum RunStatus {
	IDLE, RUNNING, STOPPING, PAUSED, STOPPED, FAILED, COMPLETED, CLOSED
}
