package jp.elvera.variationplugins.vcfpipeline;

/**
 * Asked at final cleanup whether the validated reference data is kept; an interrupted question
 * escapes as an undeclared InterruptedException.
 */
@FunctionalInterface
interface KeepReferenceCheck {
	/**
	 * True keeps the reference data, false lets it be deleted.
	 */
	boolean check();
}
