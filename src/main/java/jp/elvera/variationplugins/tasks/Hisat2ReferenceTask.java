package jp.elvera.variationplugins.tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.variationplugins.process.IndexOutputProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * This class outputs the reference sequence from the HISAT2 index.
 */
public class Hisat2ReferenceTask extends PublishableTask {
    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(Hisat2ReferenceTask.class.getName());

    /**
     * The path of the HISAT2 executable.
     */
    private final Path executable;

    /**
     * The path of the HISAT2 index.
     */
    private final Path indexFilePath;

    /**
     * The destination to save the FASTA file.
     */
    private final Path destination;

    /**
     * Creates a new callable object.
     * @param executable The path of the HISAT2 executable.
     * @param indexFilePath The path of a HISAT2 index file.
     * @param destination The destination to save the FASTA file.
     */
    public Hisat2ReferenceTask(final Path executable, final Path indexFilePath, final Path destination) {
        Validate.notNull(executable, "executable is null");
        Validate.isTrue(Files.isExecutable(executable), "executable is not executable: %s", executable);
        Validate.notNull(indexFilePath, "indexFilePath is null");
        Validate.isTrue(Files.isRegularFile(indexFilePath), "indexFilePath is not a file: %s", indexFilePath);
        Validate.isTrue(Files.isReadable(indexFilePath), "indexFilePath is not readable: %s", indexFilePath);
        Validate.notNull(destination, "destination is null");
        this.executable = executable;
        this.indexFilePath = indexFilePath;
        this.destination = destination;
    }

    /**
     * Outputs the reference sequence from the HISAT2 index.
     * @return A map as the dictionary with the following fields.
     * <dl>
     * <dt>class</dt><dd>{@link Class} : The class of this task.</dd>
     * <dt>executable</dt><dd>{@link Path} : The path to the HISAT2 executable.</dd>
     * <dt>index</dt><dd>{@link Path} : The path of the HISAT2 index.</dd>
     * <dt>destination</dt><dd>{@link Path} : The destination to save the FASTA file.</dd>
     * </dl>
     */
    @SneakyThrows
    public Map<String, Object> writeReference() {
        // Runs on the caller's thread with no executor; cancellation relies on cleanup destroying
        // the process.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());
        // the index base name without the ".N.ht2" suffix
        final var indexBase = Paths.get(indexFilePath.getParent().toString(), indexFilePath.getFileName().toString().replaceAll("\\.[1-8]\\.ht2$", ""));
        notifyTitlePublished("Generating Reference Sequence from HISAT2 Index");
        notifyPublished(String.format("Started writing %s", destination));
        final var pb = new IndexOutputProcessBuilder(executable, indexBase, destination);
        // The process is kept in the inherited field so cleanup can destroy it while this thread
        // is blocked reading.
        process = pb.start();
        final var cmd = String.join(" ",  pb.getCommand());
        notifyPublished(String.format("Command: %s", cmd));
        // Stderr is drained until the process closes it; without reading, a full pipe could block
        // the process.
        try (var br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            br.lines().forEach(line -> {
                notifyPublished(line);
            });
        } catch (final IOException ex) {
            throw new RuntimeException("Cannot read error stream of the process.", ex);
        }
        // Waiting after the stream ends guarantees the exit value is available.
        process.waitFor();
        final var exitValue = process.exitValue();
        // A non-zero exit leaves the process field set and any partial output in place for cleanup
        // to delete.
        if (0 != exitValue) {
            throw new ProcessFailedException(exitValue, cmd);
        }
        // Clearing the field marks success, so cleanup will not try to destroy a finished process.
        process = null;
        notifyPublished(String.format("Finished writing %s", destination), "");
        Map<String, Object> ret = new HashMap<>();
        ret.put("class", this.getClass());
        ret.put("executable", executable);
        ret.put("index", indexBase);
        ret.put("destination", destination);
        return ret;
    }

    /**
     * Executed when the future is canceled.
     * This performs the followings.
     *
     * 1. Destroy the process indicated by the field "process".
     * 2. Delete the destination indicated by the field "destination" if it exists.
     */
    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }
        try {
            // Also deletes a fully written destination if cleanup runs after success.
            Files.deleteIfExists(destination);
        } catch (final IOException ex) {
            LOGGER.log(Level.WARNING, String.format("Failed to delete %s.", destination), ex);
        }
    }

    /**
     * Calls {@link #writeReference()}.
     */
    @Override
    public Object call() {
        return writeReference();
    }
}
