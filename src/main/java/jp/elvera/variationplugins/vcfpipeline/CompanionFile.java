package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;

/** A file a reused step's validation also covered, with the hash it had then. */
final class CompanionFile {
	final Path path;
	final String sha256;

	/**
	 * Both values are stored as given; neither is checked here.
	 */
	CompanionFile(Path path, String sha256) {
		this.path = path;
		this.sha256 = sha256;
	}
}
