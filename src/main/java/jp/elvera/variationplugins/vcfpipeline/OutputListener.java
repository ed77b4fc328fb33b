package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;

/** Receives an output line together with a path. */
interface OutputListener {
	/**
	 * Delivers one output line with its associated path.
	 */
	void onOutput(String line, Path link);
}
