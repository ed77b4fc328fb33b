/*
 * Holds one aligner mode's saved thread reduction and turns it into an ordered event map with the
 * keys mode, reduced_from, reduced_to and mode_state, where mode is the enum constant's name.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.util.LinkedHashMap;
import java.util.Map;

/** A saved thread reduction of one aligner mode. */
record ReductionResult(AlignerMode mode, int reducedFrom, int reducedTo, Map<String, Object> modeSnapshot) {
	Map<String, Object> eventPayload() {
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("mode", mode.name());
		payload.put("reduced_from", reducedFrom);
		payload.put("reduced_to", reducedTo);
		payload.put("mode_state", modeSnapshot);
		return payload;
	}
}
