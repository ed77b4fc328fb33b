package jp.elvera.variationplugins.gatk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * Creates the feature index file.
 */
public class FeatureIndexTask extends PublishableTask {
    private static final Logger log = Logger.getLogger(FeatureIndexTask.class.getName());
    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path source;
    private final Path destination;

    /**
     * Constructs a {@code FeatureIndexTask} with the specified arguments.
     *
     * @param javaExecutable the java executable.
     * @param gatkJar        the path to the GATK jar file.
     * @param source         the path to the feature file.
     * @param destination    the path to the destination file.
     * @throws NullPointerException     if {@code javaExecutable} is null, {@code gatkJar} is null, {@code source} is null,
     *                                  {@code destination} is null.
     * @throws IllegalArgumentException if the file indicated by {@code javaExecutable} is not executable,
     *                                  if the file indicated by {@code gatkJar} is not a
     *                                  regular file or not readable.
     */
    public FeatureIndexTask(Path javaExecutable, Path gatkJar, Path source, Path destination) {
        // Only the tool paths are checked here. The feature file and destination are checked when
        // indexing starts, since earlier steps may create them.
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        // Failure here reports "indexFilePath" although the value checked is gatkJar.
        Validate.isTrue(Files.isReadable(gatkJar), "indexFilePath is not readable: %s", gatkJar);
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");
        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.source = source;
        this.destination = destination;
    }

    /**
     * Creates the feature index file.
     *
     * @return a map of task information.
     * @throws IllegalStateException     if the {@code source} is not a regular file or not readable,
     *                                   if the {@code destination} already exists,
     *                                   if the parent of the {@code destination} is not writable.
     * @throws InterruptedException      if the current thread was interrupted while waiting.
     */
    @SneakyThrows
    public Map<String, Object> indexFeatures() {
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        // The tool is never asked to overwrite an index; a leftover one must be deleted first, as
        // cleanup() does.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());
        notifyTitlePublished("Creating Feature File Index");
        notifyPublished(String.format("Started indexing %s", source));
        var pb = new JarProcessBuilder(javaExecutable, gatkJar, "IndexFeatureFile", "--input", source, "--output", destination);
        // Any relative output the tool writes lands beside the index.
        pb.setWorkingDirectory(destination.getParent());
        process = startLogged(pb.createBuilder());
        var command = String.join(" ", pb.getCommand());
        notifyPublished(String.format("Command: %s", command));
        // stderr is read to the end before waiting, so the child cannot stall on a full pipe; each
        // line goes out as progress.
        try (var br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            br.lines().forEach(this::notifyPublished);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot read error stream of the process.", e);
        }
        process.waitFor();
        var exitValue = process.exitValue();
        if (exitValue != 0) {
            // A non-zero exit leaves the process field set and the partial index in place for
            // cleanup() to handle.
            throw new ProcessFailedException(exitValue, command);
        }
        process = null;
        notifyPublished(String.format("Finished indexing %s", source), "");
        var result = new HashMap<String, Object>();
        result.put("class", getClass());
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("source", source);
        result.put("destination", destination);
        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }
        try {
            // Deletes the index whether or not the run succeeded, so cleanup must not follow a run
            // whose index is to be kept.
            Files.deleteIfExists(destination);
        }
        catch (IOException e) {
            log.log(Level.WARNING, String.format("Failed to delete %s.", destination), e);
        }
    }

    @Override
    public Object call() {
        return indexFeatures();
    }
}
