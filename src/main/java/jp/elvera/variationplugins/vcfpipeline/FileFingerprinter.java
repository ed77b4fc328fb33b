package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;
import java.util.Map;

/**
 * Returns a fingerprint map read by computeSignatures for size, sha256 and resolved_tool_path.
 */
interface FileFingerprinter {
	Map<String,Object> read(Path path);
}
