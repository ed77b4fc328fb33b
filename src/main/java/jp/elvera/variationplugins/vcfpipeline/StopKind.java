package jp.elvera.variationplugins.vcfpipeline;

/** Requested stop action. */
enum StopKind {
	/**
	 * ERROR maps to FAILED, which can be resumed.
	 */
	PAUSE, STOP, CLOSE, ERROR
}
