package jp.elvera.variationplugins.vcfpipeline;

/** Looks up whether a process is alive and when it started. */
interface ProcessLookup {
	/**
	 * Reports liveness and start instant; the start instant may be null.
	 */
	ProcessProbe lookup(long processId);
}
