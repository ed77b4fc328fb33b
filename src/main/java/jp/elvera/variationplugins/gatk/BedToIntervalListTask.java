/*
 * Converts a BED file into an interval list by running the BedToIntervalList tool of a GATK jar
 * with a sequence dictionary. The task is not tied to a sample, so its published title is fixed.
 * The constructor checks the Java binary and the jar. execute checks the source, the dictionary
 * and the destination, starts the process, relays its error output as messages and waits; a
 * non-zero exit throws ProcessFailedException. cleanup stops a running process and deletes the
 * output.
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

import org.apache.commons.lang3.Validate;

/**
 * Receive a BED file to generate an Interval List.
 */
public class BedToIntervalListTask extends PublishableTask {

    private final static Logger logger =
            Logger.getLogger(BedToIntervalListTask.class.getName());

    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path source;
    private final Path destination;
    /**
     * Passed to the tool as --SEQUENCE_DICTIONARY and checked only in execute.
     */
    private final Path sequenceDictionary;

    public BedToIntervalListTask(
            final Path javaExecutable,
            final Path gatkJar,
            final Path source,
            final Path destination,
            final Path sequenceDictionary) {

        // Java and jar problems throw IllegalArgumentException when the task is built.
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar),
                "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar),
                "gatkJar is not readable: %s", gatkJar);
        // The three data paths are only checked for null here; their files are checked when
        // execute runs.
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");
        Validate.notNull(sequenceDictionary, "sequenceDictionary is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.source = source;
        this.destination = destination;
        this.sequenceDictionary = sequenceDictionary;
    }

    @SneakyThrows
    public Map<String, Object> execute() {

        Validate.validState(Files.isRegularFile(source),
                "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source),
                "source is not readable: %s", source);
        // An existing destination is never overwritten.
        Validate.validState(Files.notExists(destination),
                "destination already exists: %s", destination);
        // destination must have a parent component, because it is checked here and used as the
        // working directory.
        Validate.validState(Files.isWritable(destination.getParent()),
                "The parent of destination is not writable: %s",
                destination.getParent());
        // The dictionary must be a readable regular file at run time.
        Validate.validState(Files.isRegularFile(sequenceDictionary),
                "sequenceDictionary is not a file: %s", sequenceDictionary);
        Validate.validState(Files.isReadable(sequenceDictionary),
                "sequenceDictionary is not readable: %s", sequenceDictionary);

        notifyTitlePublished("Converting BED into Interval List");

        notifyPublished(
                String.format("Started writing %s", destination));

        // This tool takes uppercase option names, unlike the lowercase long options used by the
        // other GATK tasks here. The command reads BedToIntervalList --INPUT <source> --OUTPUT
        // <destination> --SEQUENCE_DICTIONARY <dictionary>.
        var processBuilder = new JarProcessBuilder(
                javaExecutable, gatkJar,
                "BedToIntervalList",
                "--INPUT", source,
                "--OUTPUT", destination,
                "--SEQUENCE_DICTIONARY", sequenceDictionary
        );
        processBuilder.setWorkingDirectory(destination.getParent());

        // Kept in the field so cleanup can destroy a process that is still running.
        process = startLogged(processBuilder.createBuilder());

        final String commandLine = String.join(" ",
                processBuilder.getCommand());

        notifyPublished(String.format("Command: %s", commandLine));

        // Reads all error stream and outputs them as messages.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {

            // Relaying stderr until the process closes it prevents a stall on a full pipe before
            // waitFor.
            reader.lines().forEach((line) -> notifyPublished(line));
        } catch (IOException ex) {
            throw new RuntimeException(
                    "Cannot read error stream of the process.", ex);
        }

        // An interrupt while waiting leaves execute undeclared through @SneakyThrows.
        process.waitFor();

        final int exitValue = process.exitValue();

        // Any non-zero exit code fails the task with the full command line.
        if (exitValue != 0) {
            throw new ProcessFailedException(exitValue, commandLine);
        }

        // Cleared after success so cleanup does not try to destroy the finished process.
        process = null;

        notifyPublished(
                String.format("Finished writing %s", destination),
                "");

        var result = new HashMap<String, Object>();

        result.put("class", this.getClass());
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("source", source);
        result.put("destination", destination);

        return result;
    }

    @Override
    public void cleanup() {
        // Only a live process is destroyed.
        if ((process != null) && process.isAlive()) {
            process.destroy();
        }

        try {
            // Deletes the interval list; a failure is logged, not thrown.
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
