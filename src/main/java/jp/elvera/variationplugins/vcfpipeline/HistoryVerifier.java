package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;

/** Verifies a history root. */
interface HistoryVerifier {
	/**
	 * Throws to reject the history root.
	 */
	void verify(Path root);
}
