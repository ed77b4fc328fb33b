/*
 * Single operation that yields a result map or fails with IOException.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.util.Map;

interface ValidationStep {

	Map<String, Object> run() throws IOException;

}
