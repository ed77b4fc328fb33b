package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;

/** Action on a path. */
interface PathAction {
	/**
	 * Performs an action on the given path.
	 */
	void run(Path path);
}
