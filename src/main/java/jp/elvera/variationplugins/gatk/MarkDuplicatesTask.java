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
import java.util.stream.Stream;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PostAlignmentTask;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;

/**
 * Marks duplicates in a BAM file.
 */
public class MarkDuplicatesTask extends PostAlignmentTask {
    private static final Logger log = Logger.getLogger(MarkDuplicatesTask.class.getName());
    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path source;
    private final Path destination;
    private final Path metrics;

    /**
     * Constructs a {@code MarkDuplicatesTask} with the specified arguments.
     *
     * @param sampleName     a string to be used as an identifier of a sample.
     * @param javaExecutable the Java executable.
     * @param gatkJar        the path to GATK jar file.
     * @param source         the path to a source BAM file.
     * @param destination    the path to the destination BAM file.
     * @param metrics        the path to the metrics file.
     * @throws NullPointerException     if {@code sampleName} is {@code null}, or
     *                                  if {@code javaExecutable} is  {@code null},
     *                                  {@code gatkJar} is  {@code null},
     *                                  {@code source} is {@code null},
     *                                  {@code destination} is {@code null},
     *                                  {@code metrics} is {@code null}.
     * @throws IllegalArgumentException if {@code sampleName} is empty,
     *                                  if {@code javaExecutable} is not executable,
     *                                  if {@code gatkJar} is not a file or not readable.
     */
    public MarkDuplicatesTask(String sampleName, Path javaExecutable, Path gatkJar, Path source, Path destination, Path metrics) {
        super(sampleName);
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "gatkJar is not readable: %s", gatkJar);
        Validate.notNull(source, "source is null.");
        Validate.notNull(destination, "destination is null");
        Validate.notNull(metrics, "metrics is null");
        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.source = source;
        this.destination = destination;
        this.metrics = metrics;
    }

    /**
     * Marks duplicate in a BAM file.
     *
     * @return a map of task information.
     * @throws IllegalStateException     if the {@code source} is not a regular file or not readable,
     *                                   if the {@code destination} or {@code metrics} already exists,
     *                                   if the parent of {@code destination} or {@code metrics} is not writable.
     * @throws InterruptedException      if the current thread was interrupted while waiting.
     */
    @SneakyThrows
    public Map<String, Object> markDuplicates() {
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "the parent of destination is not writable: %s", destination.getParent());
        // The metrics file may be in a different directory from the BAM, so its parent is checked
        // separately.
        Validate.validState(Files.notExists(metrics), "metrics already exists: %s", metrics);
        Validate.validState(Files.isWritable(metrics.getParent()), "the parent of metrics is not writable: %s", metrics.getParent());
        notifyTitlePublished(String.format("Sample: %s", sampleName));
        notifyPublished(String.format("Started marking %s.", source));
        var pb = new JarProcessBuilder(
            javaExecutable,
            gatkJar,
            "MarkDuplicates",
            "--INPUT", source,
            "--METRICS_FILE", metrics,
            "--OUTPUT", destination,
            "--COMPRESSION_LEVEL", 9,
            "--CREATE_INDEX",
            "--VALIDATION_STRINGENCY", "SILENT"
        );
        // The working directory follows the destination, not the metrics file.
        pb.setWorkingDirectory(destination.getParent());
        process = startLogged(pb.createBuilder());
        var command = String.join(" ", pb.getCommand());
        notifyPublished(String.format("Command: %s", command));
        // stderr is drained before waitFor() so the child never blocks on a full pipe.
        try (var br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            br.lines().forEach(this::notifyPublished);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot read error stream of the process.", e);
        }
        process.waitFor();
        var exitValue = process.exitValue();
        if (exitValue != 0) {
            throw new ProcessFailedException(exitValue, command);
        }
        // The field is cleared only after a zero exit, so a failed run's process stays visible to
        // cleanup().
        process = null;
        notifyPublished(String.format("Finished marking %s.", source), "");
        var result = new HashMap<String, Object>();
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("source", source);
        result.put("destination", destination);
        result.put("metrics", metrics);
        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            // destroy() is asynchronous, so the deletions below may happen while files are still
            // open.
            process.destroy();
        }
        // Delete duplicates marked BAM file, duplicates marked BAI file, and metrics file.
        Stream.of(
                destination,
                Path.of(String.format("%s.bai", FilenameUtils.removeExtension(destination.toString()))),
                metrics
            )
            .forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                }
                catch (IOException e) {
                    log.log(Level.WARNING, String.format("Failed to delete %s.", path), e);
                }
            });
    }

    @Override
    public Object call() {
        return markDuplicates();
    }
}
