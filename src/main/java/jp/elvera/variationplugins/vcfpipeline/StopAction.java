package jp.elvera.variationplugins.vcfpipeline;

/** Requested stop action. */
enum StopAction {
	/**
	 * ERROR maps to FAILED, which can be resumed.
	 */
	PAUSE, STOP, CLOSE, ERROR
}
