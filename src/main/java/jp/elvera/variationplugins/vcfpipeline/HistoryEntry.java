package jp.elvera.variationplugins.vcfpipeline;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

/**
 * A validated checkpoint found in another trial: the trial root, the outputs it was asked to cover
 * and the checkpoint record.
 */
record HistoryEntry(Path root, List<Path> sources, JsonObject json) {
}
