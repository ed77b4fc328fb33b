/*
 * Interface that offers a possible history entry for a task, its requested outputs and a
 * signature.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

interface CandidateFinder {

	Optional<HistoryEntry> find(PlanNode task, List<Path> requestedOutputs, String signature);

}
