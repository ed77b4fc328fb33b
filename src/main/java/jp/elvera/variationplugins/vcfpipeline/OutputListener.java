package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;

/** Receives an event together with a path. */
interface OutputListener {
	/**
	 * Delivers one event with its associated path.
	 */
	void onOutput(String event, Path path);
}
