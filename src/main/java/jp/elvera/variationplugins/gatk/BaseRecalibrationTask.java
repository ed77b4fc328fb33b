/*
 * Runs the BaseRecalibrator tool of a GATK jar in a child Java process, which builds a
 * recalibration table from a source alignment, a reference and one or more known-sites files.
 * Construction checks the Java binary and the jar. execute checks the inputs, builds an argument
 * list with one --known-sites pair per file, starts the process, relays its error output as
 * messages and waits for it. A zero exit returns a map of the inputs, and a non-zero exit throws
 * ProcessFailedException. cleanup stops a running process and deletes the table.
 */
package jp.elvera.variationplugins.gatk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PostAlignmentTask;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Generate a BQSR report.
 */
public class BaseRecalibrationTask extends PostAlignmentTask {

    private static final Logger logger =
            Logger.getLogger(BaseRecalibrationTask.class.getName());

    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path referenceSequence;
    /**
     * Kept as passed in, not copied; its contents are checked only when execute runs.
     */
    private final List<Path> knownSites;
    private final Path source;
    private final Path destination;

    public BaseRecalibrationTask(
            final String sampleName,
            final Path javaExecutable,
            final Path gatkJar,
            final Path referenceSequence,
            final List<Path> knownSites,
            final Path source,
            final Path destination) {

        super(sampleName);

        // A null or empty name fails first, and a bad Java binary or jar fails with
        // IllegalArgumentException when the task is built.
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar),
                "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar),
                "indexFilePath is not readable: %s", gatkJar);
        Validate.notNull(referenceSequence, "referenceSequence is null");
        // Only a null list is rejected here. An empty list or missing files fail later in execute.
        Validate.notNull(knownSites, "knownSites is null");
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.referenceSequence = referenceSequence;
        this.knownSites = knownSites;
        this.source = source;
        this.destination = destination;
    }

    @SneakyThrows
    public Map<String, Object> execute() {

        Validate.validState(Files.isRegularFile(referenceSequence),
                "referenceSequence is not a file: %s", referenceSequence);
        Validate.validState(Files.isReadable(referenceSequence),
                "referenceSequence is not readable: %s", referenceSequence);
        // An empty list fails here, so every command carries at least one --known-sites option.
        Validate.validState(CollectionUtils.isNotEmpty(knownSites),
                "knownSites is empty.");
        // Null elements are rejected before the next check runs, so Files.exists is never called
        // with null.
        Validate.validState(knownSites.stream().allMatch(Objects::nonNull),
                "knownSites contains null elements: %s", knownSites);
        // Every element must exist, be a regular file and be readable. The message shows the whole
        // list, not the element that failed.
        Validate.validState(knownSites.stream().allMatch(
            path -> Files.exists(path)
                    && Files.isRegularFile(path)
                    && Files.isReadable(path)),
            "knownSites contains non-existing, non-file or non-readable elements: %s",
            knownSites);
        Validate.validState(Files.isRegularFile(source),
                "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source),
                "source is not readable: %s", source);
        // The table is never written over an existing file.
        Validate.validState(Files.notExists(destination),
                "destination already exists: %s", destination);
        // destination must have a parent component, because the parent is checked here and used as
        // the working directory.
        Validate.validState(Files.isWritable(destination.getParent()),
                "The parent of destination is not writable: %s",
                destination.getParent());

        notifyTitlePublished(String.format("Sample: %s", sampleName));

        notifyPublished(
                String.format("Started recalibrating %s.", source));

        // var infers ArrayList<Object>, so String options and Path values can share one list.
        final var arguments = new ArrayList<>();

        arguments.add("BaseRecalibrator");
        arguments.add("--input");
        arguments.add(source);

        // For sites a.vcf and b.vcf, this adds --known-sites a.vcf --known-sites b.vcf after
        // --input <source>, in list order.
        knownSites.forEach((p) -> {
            arguments.add("--known-sites");
            arguments.add(p);
        });

        arguments.add("--output");
        arguments.add(destination);
        arguments.add("--reference");
        arguments.add(referenceSequence);
        arguments.add("--use-original-qualities");

        // The list becomes an Object array for the builder, with the tool name as its first
        // element.
        final var processBuilder = new JarProcessBuilder(
                javaExecutable, gatkJar,
                arguments.toArray(size -> new Object[size])
        );
        processBuilder.setWorkingDirectory(destination.getParent());

        // Keeping the process in the field lets cleanup destroy it while it runs.
        process = startLogged(processBuilder.createBuilder());

        final String commandLine = String.join(" ",
                processBuilder.getCommand());

        notifyPublished(String.format("Command: %s", commandLine));

        // Reads all error stream and outputs them as messages.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {

            // Draining the error stream to its end before waitFor keeps the child from blocking on
            // a full pipe.
            reader.lines().forEach((line) -> {
                notifyPublished(line);
            });
        } catch (IOException ex) {
            throw new RuntimeException(
                    "Cannot read error stream of the process.", ex);
        }

        // The InterruptedException from waitFor leaves undeclared through @SneakyThrows.
        process.waitFor();

        final int exitValue = process.exitValue();

        // A non-zero exit keeps the process field set and reports the exact command that was run.
        if (exitValue != 0) {
            throw new ProcessFailedException(exitValue, commandLine);
        }

        // Cleared only after success, so cleanup destroys nothing once the tool has exited
        // normally.
        process = null;

        notifyPublished(
                String.format("Finished recalibrating %s.", source), "");

        final var result = new HashMap<String, Object>();

        result.put("class", this.getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("referenceSequence", referenceSequence);
        // The result holds the same list object the caller passed in.
        result.put("knownSites", knownSites);
        result.put("source", source);
        result.put("destination", destination);

        return result;
    }

    @Override
    public void cleanup() {
        // Destroys the process only while it is alive, so a cleanup after a finished or failed run
        // goes straight to deletion.
        if ((process != null) && process.isAlive()) {
            process.destroy();
        }

        try {
            // Only the table is removed, and a failed deletion is logged, not thrown.
            Files.deleteIfExists(destination);
        } catch (IOException ex) {
            logger.log(Level.WARNING,
                    String.format("Failed to delete %s.", destination), ex);
        }
    }

    @Override
    public Object call() {
        // Returns the map from execute as an Object.
        return execute();
    }
}
