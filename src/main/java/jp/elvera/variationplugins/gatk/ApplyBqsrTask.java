/*
 * Runs the ApplyBQSR tool of a GATK jar in a child Java process, which writes a recalibrated
 * alignment file from a source alignment, a recalibration table and a reference sequence. The
 * constructor checks only what can be known when the task is built: non-null paths, a runnable
 * Java binary and a readable jar. execute checks the input files and that the destination is free,
 * starts the process, relays its error output as published messages, waits for it and returns a
 * map describing the run. cleanup stops a process that is still running and deletes the output and
 * its index.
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;

/**
 * Consume a BQSR report to output a recalibrated BAM.
 */
public class ApplyBqsrTask extends PostAlignmentTask {

    private static final Logger logger =
            Logger.getLogger(ApplyBqsrTask.class.getName());

    /**
     * Java binary that launches the jar; it must pass the executable check at construction.
     */
    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path referenceSequence;
    private final Path source;
    /**
     * Recalibration table given to the tool as --bqsr-recal-file.
     */
    private final Path recalibrationTable;
    private final Path destination;

    public ApplyBqsrTask(
            final String sampleName,
            final Path javaExecutable,
            final Path gatkJar,
            final Path referenceSequence,
            final Path source,
            final Path recalibrationTable,
            final Path destination) {

        super(sampleName);

        // Commons Lang throws NullPointerException for a null name and IllegalArgumentException
        // for an empty one. The isTrue checks that follow throw IllegalArgumentException, so a bad
        // Java or jar path fails when the task is built, not when it runs.
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar),
                "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar),
                "indexFilePath is not readable: %s", gatkJar);
        // These four paths are only checked for null here. Their files are checked in execute, so
        // they need not exist yet when the task is built.
        Validate.notNull(referenceSequence, "referenceSequence is null");
        Validate.notNull(source, "source is null");
        Validate.notNull(recalibrationTable, "recalibrationTable is null");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.referenceSequence = referenceSequence;
        this.source = source;
        this.recalibrationTable = recalibrationTable;
        this.destination = destination;
    }

    @SneakyThrows
    public Map<String, Object> execute() {

        // Each failed check throws IllegalStateException before any message is published or any
        // process is started.
        Validate.validState(Files.isRegularFile(referenceSequence),
                "referenceSequence is not a file: %s",
                referenceSequence);
        Validate.validState(Files.isReadable(referenceSequence),
                "referenceSequence is not readable: %s",
                referenceSequence);
        Validate.validState(Files.isRegularFile(source),
                "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source),
                "source is not readable: %s", source);
        Validate.validState(Files.isRegularFile(recalibrationTable),
                "recalibrationTable is not a file: %s", recalibrationTable);
        Validate.validState(Files.isReadable(recalibrationTable),
                "recalibrationTable is not readable: %s", recalibrationTable);
        // A run never overwrites an existing file.
        Validate.validState(Files.notExists(destination),
                "destination already exists: %s", destination);
        // destination must have a parent component, because its parent directory is checked here
        // and used below as the working directory.
        Validate.validState(Files.isWritable(destination.getParent()),
                "The parent of destination is not writable: %s",
                destination.getParent());

        notifyTitlePublished(String.format("Sample: %s", sampleName));

        notifyPublished(
                String.format("Started applying BQSR to %s.", source));

        // Arguments go to the tool in this order: ApplyBQSR --bqsr-recal-file <table> --input
        // <source> --output <destination> --reference <reference>, then the two flags.
        var processBuilder = new JarProcessBuilder(
                javaExecutable, gatkJar,
                "ApplyBQSR",
                "--bqsr-recal-file", recalibrationTable,
                "--input", source,
                "--output", destination,
                "--reference", referenceSequence,
                "--add-output-sam-program-record",
                "--use-original-qualities"
        );
        processBuilder.setWorkingDirectory(destination.getParent());

        // Keeping the started process in the field lets cleanup destroy it while it is still
        // running.
        process = startLogged(processBuilder.createBuilder());

        final String commandLine = String.join(" ",
                processBuilder.getCommand());

        notifyPublished(String.format("Command: %s", commandLine));

        // Reads all error stream and outputs them as messages.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {

            // The error stream is drained to its end before waitFor, so the child cannot stall on
            // a full pipe. The loop ends only when the process closes that stream.
            reader.lines().forEach((line) -> notifyPublished(line));
        } catch (IOException ex) {
            throw new RuntimeException(
                    "Cannot read error stream of the process.", ex);
        }

        // @SneakyThrows lets the InterruptedException from waitFor leave execute without being
        // declared.
        process.waitFor();

        final int exitValue = process.exitValue();

        if (exitValue != 0) {
            // A non-zero exit is reported together with the full command line. The field is left
            // set, so a later cleanup still sees the process.
            throw new ProcessFailedException(exitValue, commandLine);
        }

        // Clearing the field after a successful exit stops cleanup from trying to destroy a
        // finished process.
        process = null;

        notifyPublished(
                String.format("Finished applying BQSR to %s.", source), "");

        final var result = new HashMap<String, Object>();

        // The map echoes every input under a fixed key, so callers can identify the run and find
        // its output.
        result.put("class", this.getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("referenceSequence", referenceSequence);
        result.put("source", source);
        result.put("recalibrationTable", recalibrationTable);
        result.put("destination", destination);

        return result;
    }

    @Override
    public void cleanup() {
        if ((process != null) && process.isAlive()) {
            process.destroy();
        }

        // The index path is the destination with its last extension replaced by .bai; for example,
        // /out/s1.bam gives /out/s1.bai.
        final Path index = Path.of(String.format("%s.bai",
                FilenameUtils.removeExtension(destination.toString())));

        // Each deletion is tried on its own and a failure is only logged, so one file that cannot
        // be deleted does not stop the other from being removed.
        Stream.of(destination, index)
                .forEach((p) -> {
            try {
                Files.deleteIfExists(p);
            } catch (IOException ex) {
                logger.log(Level.WARNING,
                        String.format("Failed to delete %s.", p), ex);
            }
        });
    }

    @Override
    public Object call() {
        // Delegates to execute, so callers that invoke call get the same map, typed as Object.
        return execute();
    }
}
