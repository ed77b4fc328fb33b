/*
 * Splits one interval list into scatterCount pieces inside a destination directory by running GATK
 * IntervalListTools as a child Java process. Unlike the per-sample tasks, it has no sample name
 * and publishes a fixed title. runTask checks the source, accepts a destination that is absent or
 * holds no files, and creates the directory when needed. It then runs the tool inside that
 * directory, publishes its error output and fails on a nonzero exit. cleanup stops a live process
 * through the inherited process field and deletes the whole destination tree.
 */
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

public class ScatterIntervalListTask extends PublishableTask {

    private static final Logger logger = Logger.getLogger(ScatterIntervalListTask.class.getName());

    /**
     * Passed as --SCATTER_COUNT, so the tool is always asked for six pieces.
     */
    public static final int scatterCount = 6;

    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path source;
    private final Path destination;

    /**
     * Only the Java executable and the jar are checked on disk. source and destination need only
     * be non-null until runTask runs.
     */
    public ScatterIntervalListTask(Path javaExecutable, Path gatkJar, Path source,
                                   Path destination) {
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "indexFilePath is not readable: %s", gatkJar);
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.source = source;
        this.destination = destination;
    }

    @SneakyThrows
    public Map<String, Object> runTask() {
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        // destination is created as a directory below unless the run has reserved it already (the
        // folders of the pieces, still without files); its parent must be writable.
        Validate.validState(Files.notExists(destination) || FileUtils.listFiles(destination.toFile(), null, true).isEmpty(), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());

        notifyTitlePublished("Scattering Interval List");

        notifyPublished(String.format("Started creating %s.", destination));
        try {
            // The directory must exist before the process starts, because it is also the working
            // directory. An existing tree without files is reused as it is.
            if (Files.notExists(destination)) Files.createDirectory(destination);
        } catch (IOException ex) {
            // A creation failure becomes a RuntimeException and ends runTask before any process
            // starts.
            throw new RuntimeException(String.format("Cannot create directory: %s.", destination), ex);
        }
        notifyPublished(String.format("Finished creating %s.", destination));

        notifyPublished(String.format("Started scattering %s", source));

        // --SORT and --UNIQUE are bare flags. Every other option takes the value that follows it.
        var processBuilder = new JarProcessBuilder(
                javaExecutable,
                gatkJar,
                "IntervalListTools",
                "--INPUT", source,
                "--OUTPUT", destination,
                "--SCATTER_COUNT", scatterCount,
                "--COMPRESSION_LEVEL", 9,
                "--SORT",
                "--SUBDIVISION_MODE", "BALANCING_WITHOUT_INTERVAL_SUBDIVISION_WITH_OVERFLOW",
                "--UNIQUE",
                "--VALIDATION_STRINGENCY", "SILENT");

        processBuilder.setWorkingDirectory(destination);

        process = startLogged(processBuilder.createBuilder());

        var command = String.join(" ", processBuilder.getCommand());
        notifyPublished(String.format("Command: %s", command));

        // The error output is read to its end before waitFor, so the child cannot stall on a full
        // pipe. Each line is published.
        try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            reader.lines().forEach(this::notifyPublished);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read error stream of the process.", ex);
        }

        process.waitFor();

        var exitCode = process.exitValue();
        // A nonzero exit throws with the code and the joined command line, and the result map is
        // skipped.
        if (exitCode != 0) {
            throw new ProcessFailedException(exitCode, command);
        }

        // Clearing the field after success means cleanup finds no process to destroy.
        process = null;

        notifyPublished(String.format("Finished scattering %s", source), "");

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
            // Removes destination and everything under it, including a directory that existed
            // before runTask. A failure is logged as a warning, not thrown.
            FileUtils.deleteDirectory(destination.toFile());
        } catch (IOException ex) {
            logger.log(Level.WARNING, String.format("Failed to walk %s.", destination), ex);
        }
    }

    @Override
    public Object call() {
        return runTask();
    }

}
