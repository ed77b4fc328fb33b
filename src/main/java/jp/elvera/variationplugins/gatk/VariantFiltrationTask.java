/*
 * Runs GATK VariantFiltration as a child Java process. It marks a sample's variant records with
 * two named filters and a clustering rule, and writes them to destination. The constructor checks
 * the Java executable and the jar. runTask checks the reference, the source and that destination
 * is free, then runs the tool in destination's directory, publishes its error output and fails on
 * a nonzero exit. The inherited process field lets cleanup stop a live run before deleting the
 * output and its .tbi file.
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
import java.util.stream.Stream;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PostAlignmentTask;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

public class VariantFiltrationTask extends PostAlignmentTask {

    private static final Logger logger = Logger.getLogger(VariantFiltrationTask.class.getName());

    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path referenceSequence;
    private final Path source;
    private final Path destination;

    /**
     * The Java executable and the jar are checked on disk now. The reference, source and
     * destination need only be non-null until runTask runs.
     */
    public VariantFiltrationTask(String sampleName, Path javaExecutable, Path gatkJar,
                                 Path referenceSequence, Path source, Path destination) {
        super(sampleName);

        Validate.notEmpty(sampleName, "sampleName is null or empty.");

        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "indexFilePath is not readable: %s", gatkJar);
        Validate.notNull(referenceSequence, "referenceSequence is null");
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.referenceSequence = referenceSequence;
        this.source = source;
        this.destination = destination;
    }

    /**
     * Lombok rethrows checked exceptions, such as the InterruptedException from waitFor, without
     * declaring them.
     */
    @SneakyThrows
    public Map<String, Object> runTask() {
        Validate.validState(Files.isRegularFile(referenceSequence), "referenceSequence is not a file: %s", referenceSequence);
        Validate.validState(Files.isReadable(referenceSequence), "referenceSequence is not readable: %s", referenceSequence);
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        // The task refuses to overwrite an existing output. destination needs a parent path for
        // this check and for the working directory.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());

        notifyTitlePublished(String.format("Sample: %s", sampleName));

        notifyPublished(String.format("Started filtering %s.", source));

        // Each --filter-name pairs with the --filter-expression after it, by position. A record
        // with FS 45.0 and QD 5.0 is marked FS only, and one with FS 10.0 and QD 1.5 is marked QD
        // only. The cluster options, passed as the strings 35 and 3, mark clusters of three
        // variants within a 35-base window.
        var processBuilder = new JarProcessBuilder(
                javaExecutable,
                gatkJar,
                "VariantFiltration",
                "--output", destination,
                "--variant", source,
                "--cluster-window-size", "35",
                "--cluster-size", "3",
                "--filter-name", "FS",
                "--filter-expression", "FS > 30.0",
                "--filter-name", "QD",
                "--filter-expression", "QD < 2.0",
                "--reference", referenceSequence);

        processBuilder.setWorkingDirectory(destination.getParent());

        process = startLogged(processBuilder.createBuilder());

        var command = String.join(" ", processBuilder.getCommand());
        notifyPublished(String.format("Command: %s", command));

        // The error stream is drained to its end before waitFor, so the child cannot stall on a
        // full pipe. Each line is published.
        try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            reader.lines().forEach(this::notifyPublished);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read error stream of the process.", ex);
        }

        process.waitFor();

        var exitCode = process.exitValue();
        // A nonzero exit throws with the exit code and the joined command line, and the result
        // below is never built.
        if (exitCode != 0) {
            throw new ProcessFailedException(exitCode, command);
        }

        // After a zero exit the field is cleared, so cleanup has no process to destroy.
        process = null;

        notifyPublished(String.format("Finished filtering %s.", source), "");

        var result = new HashMap<String, Object>();

        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("referenceSequence", referenceSequence);
        result.put("source", source);
        result.put("destination", destination);

        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }

        // .tbi is appended to the full output name, so out.vcf.gz gives out.vcf.gz.tbi. Both files
        // are removed whether or not runTask completed.
        Stream.of(destination, Path.of(String.format("%s.tbi", destination.toString())))
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ex) {
                        // A deletion failure is logged as a warning rather than thrown, so the
                        // second path is still attempted.
                        logger.log(Level.WARNING, String.format("Failed to delete %s.", path), ex);
                    }
                });
    }

    @Override
    public Object call() {
        return runTask();
    }

}
