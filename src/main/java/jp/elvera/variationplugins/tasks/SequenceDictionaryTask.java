package jp.elvera.variationplugins.tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.variationplugins.process.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * The callable class to create the sequence dictionary for a FASTA file of a reference sequence.
 */
public class SequenceDictionaryTask extends PublishableTask {
    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(SequenceDictionaryTask.class.getName());

    /**
     * The path to Java.
     */
    private final Path javaExecutable;

    /**
     * The path to GATK JAR.
     */
    private final Path gatkJar;

    /**
     * The source for which the sequence dictionary is created.
     */
    private final Path source;

    /**
     * The path to ".dict" file which the sequence dictionary is saved.
     */
    private final Path destination;

    /**
     * Creates a new callable object.
     * @param javaExecutable The path to Java which can run GATK JAR.
     * @param gatkJar The path to GATK JAR.
     * @param source The FASTA file for which the sequence dictionary is created.
     * @param destination The path to ".dict" file which the sequence dictionary is saved.
     */
    public SequenceDictionaryTask(final Path javaExecutable, final Path gatkJar, final Path source, final Path destination) {
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(Files.isExecutable(javaExecutable), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        // The message names indexFilePath, but the value checked is gatkJar.
        Validate.isTrue(Files.isReadable(gatkJar), "indexFilePath is not readable: %s", gatkJar);
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");
        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.source = source;
        this.destination = destination;
    }

    /**
     * Creates the sequence dictionary for a FASTA file of a reference sequence.
     * @return A map as the dictionary with the following fields.
     * <dl>
     * <dt>class</dt><dd>{@link Class} : The class of this task.</dd>
     * <dt>javaExecutable</dt><dd>{@link Path} : The path to Java.</dd>
     * <dt>gatkJar</dt><dd>{@link Path} : The path to GATK JAR.</dd>
     * <dt>source</dt><dd>{@link Path} : The FASTA file for which the sequence dictionary is created.</dd>
     * <dt>destination</dt><dd>{@link Path} : The path to ".dict" file which the sequence dictionary is saved.</dd>
     * </dl>
     */
    @SneakyThrows
    public Map<String, Object> createDictionary() {
        // These checks run at call time, since the FASTA file may be produced by an earlier task
        // after construction.
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        // The parent of destination must exist and be writable; a relative path with no parent
        // would fail here.
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());
        notifyTitlePublished("Creating Sequence Dictionary");
        notifyPublished(String.format("Started writing %s", destination));
        // SILENT validation stringency stops GATK from failing on recoverable format problems in
        // the input.
        final var pb = new JarProcessBuilder(javaExecutable,
                gatkJar,
                "CreateSequenceDictionary",
                "--REFERENCE", source,
                "--OUTPUT", destination,
                "--VALIDATION_STRINGENCY", "SILENT");
        // The working directory is set to the output folder so any relative files GATK writes land
        // beside the dictionary.
        pb.setWorkingDirectory(destination.getParent());
        // The process is kept in the inherited field so cleanup can destroy it during the blocking
        // read.
        process = pb.start();
        final var cmd = String.join(" ",  pb.getCommand());
        notifyPublished(String.format("Command: %s", cmd));
        // Stderr is drained line by line and published; an unread pipe could stall the process.
        try (var br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            br.lines().forEach(line -> {
                notifyPublished(line);
            });
        } catch (final IOException ex) {
            throw new RuntimeException("Cannot read error stream of the process.", ex);
        }
        // The stream closes before exit, so waiting here makes exitValue safe to call.
        process.waitFor();
        final var exitValue = process.exitValue();
        // On failure the process field stays set and a partial .dict is left for cleanup.
        if (0 != exitValue) {
            throw new ProcessFailedException(exitValue, cmd);
        }
        // Clearing the field marks success so cleanup skips destroying.
        process = null;
        notifyPublished(String.format("Finished writing %s", destination), "");
        Map<String, Object> ret = new HashMap<>();
        ret.put("class", this.getClass());
        ret.put("javaExecutable", javaExecutable);
        ret.put("gatkJar", gatkJar);
        ret.put("source", source);
        ret.put("destination", destination);
        return ret;
    }

    /**
     * Executed when the future is canceled.
     * This performs the followings.
     *
     * 1. Destroy the process indicated by the field "process".
     * 2. Delete {@link #destination} if it exists.
     */
    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }
        try {
            // Runs whether or not the task succeeded, so cleanup after success removes the
            // dictionary.
            Files.deleteIfExists(destination);
        } catch (final IOException ex) {
            LOGGER.log(Level.WARNING, String.format("Failed to delete %s.", destination), ex);
        }
    }

    /**
     * Calls {@link #createDictionary()}.
     */
    @Override
    public Object call() {
        return createDictionary();
    }
}
