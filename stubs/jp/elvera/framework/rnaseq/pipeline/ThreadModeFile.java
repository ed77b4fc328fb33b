// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * A thread mode saved in a JSON file of the input directory: after a failure that lack of
 * memory or threads explains, a smaller thread count is saved and used by later trials.
 */
abstract class ThreadModeFile {
    private final Path directory;
    private final Path file;
    private final String trialPrefix;
    private JsonObject saved;

    ThreadModeFile(Path directory, String fileName, String trialPrefix) {
        Validate.notNull(directory, "directory is null");
        Validate.notBlank(fileName, "fileName is blank");
        Validate.notNull(trialPrefix, "trialPrefix is null");
        this.directory = directory.toAbsolutePath().normalize();
        this.file = this.directory.resolve(fileName);
        this.trialPrefix = trialPrefix;
    }

    /** Reloads the saved mode from its file. */
    public synchronized void refresh() {
        saved = null;
        load();
    }

    /**
     * Returns the thread count to use now: the requested one, or the saved reduced one if smaller.
     *
     * @param requested the thread count asked for.
     * @return the thread count to use.
     */
    public synchronized int threadCount(int requested) {
        var mode = load();
        if (mode != null && mode.has("threads")) {
            return Math.max(1, Math.min(requested, mode.get("threads").getAsInt()));
        }
        return requested;
    }

    /**
     * Returns the saved mode for the run log.
     *
     * @return the mode file, whether a reduced mode is saved, and the saved values.
     */
    public synchronized Map<String, Object> snapshot() {
        var result = new LinkedHashMap<String, Object>();
        result.put("mode_file", file.toString());
        var mode = load();
        result.put("reduced", mode != null);
        if (mode != null) {
            for (var entry : mode.entrySet()) {
                var value = entry.getValue().getAsJsonPrimitive();
                result.put(entry.getKey(), value.isNumber() ? value.getAsNumber() : value.getAsString());
            }
        }
        return result;
    }

    /**
     * Saves a reduced thread count after a failure in a trial of this directory.
     *
     * @param publicationPath  the trial directory where the failure happened.
     * @param sample           the sample whose task failed.
     * @param failure          the description of the failure.
     * @param executionThreads the thread count the failed task ran with.
     * @return the saved, smaller thread count.
     * @throws IllegalArgumentException if the trial is not a trial of this directory.
     * @throws IllegalStateException    if the thread count cannot be reduced.
     * @throws UncheckedIOException     if the mode cannot be saved.
     */
    public synchronized int reduceThreads(Path publicationPath, String sample, String failure, int executionThreads) {
        var trial = publicationPath.toAbsolutePath().normalize();
        Validate.isTrue(directory.equals(trial.getParent()) && trial.getFileName().toString().startsWith(trialPrefix),
            "not a trial of %s: %s", directory, trial);
        var reduced = PipelineHisat2Mode.reducedThreads(executionThreads);
        Validate.validState(reduced < executionThreads, "%d threads cannot be reduced", executionThreads);
        var mode = new JsonObject();
        mode.addProperty("threads", reduced);
        mode.addProperty("reduced_from", executionThreads);
        mode.addProperty("source_trial", trial.toString());
        mode.addProperty("sample", sample);
        mode.addProperty("failure", failure);
        mode.addProperty("saved_at", Instant.now().toString());
        try {
            var temp = Files.createTempFile(directory, file.getFileName().toString(), ".part");
            try {
                Files.writeString(temp, mode.toString(), StandardCharsets.UTF_8);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            finally {
                Files.deleteIfExists(temp);
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Cannot save the thread mode: " + file, e);
        }
        saved = mode;
        return reduced;
    }

    private JsonObject load() {
        if (saved == null && Files.isRegularFile(file)) {
            try {
                saved = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read the thread mode: " + file, e);
            }
        }
        return saved;
    }
}
