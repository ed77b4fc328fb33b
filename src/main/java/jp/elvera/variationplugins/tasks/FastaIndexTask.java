package jp.elvera.variationplugins.tasks;

import htsjdk.samtools.reference.FastaSequenceIndexCreator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.task.PublishableTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * The callable class to create the index file for a FASTA file.
 */
public class FastaIndexTask extends PublishableTask {
    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(FastaIndexTask.class.getName());

    /**
     * The path to the FASTA file for which the .fai file is created.
     */
    private final Path source;

    /**
     * The reference to the future object of the creation task.
     */
    private volatile Future<Map<String, Object>> future;

    /**
     * Whether this task is creating the .fai file; an index that was there before is not its own.
     */
    private volatile boolean createsIndex;

    /**
     * Creates a new callable object.
     * @param source The path to the FASTA file of the reference sequence for which the .fai file is created.
     */
    public FastaIndexTask(final Path source) {
        Validate.notNull(source, "source is null");
        this.source = source;
    }

    /**
     * Creates the .fai file for the FASTA file of the reference sequence.
     * @return A map as the dictionary with the following fields.
     * <dl>
     * <dt>class</dt><dd>{@link Class} : The class of this task.</dd>
     * <dt>source</dt><dd>{@link Path} : The path to the FASTA file of the reference sequence for which the .fai file is created.</dd>
     * <dt>index</dt><dd>{@link Path} : The path to the .fai file.</dd>
     * </dl>
     */
    @SneakyThrows
    public Map<String, Object> createIndex() {
        final var executor = Executors.newSingleThreadExecutor();
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = executor.submit(() -> {
            Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
            // The .fai file is written next to the FASTA file, so its directory must be writable.
            Validate.validState(Files.isWritable(source.getParent()), "the parent of source is not writable: %s", source.getParent());
            notifyTitlePublished("Creating FASTA Index");
            notifyPublished(String.format("Started creating %s.fai.", source));
            try {
                // The false flag tells the creator not to overwrite an existing index, so a stale
                // .fai makes this fail, and cleanup leaves it in place.
                createsIndex = Files.notExists(Path.of(String.format("%s.fai", source)));
                FastaSequenceIndexCreator.create(source, false);
                notifyPublished(String.format("Finished creating %s.fai.", source), "");
                final Map<String, Object> ret = new HashMap<>();
                ret.put("class", this.getClass());
                ret.put("source", source);
                // The index path is derived by appending ".fai" to the whole name, e.g. genome.fa
                // becomes genome.fa.fai.
                ret.put("index", Path.of(String.format("%s.fai", source)));
                return ret;
            } catch (final Exception ex) {
                // Any failure, checked or not, is rethrown with the index name in the message.
                throw new RuntimeException(String.format("Cannot create %s.fai.", source), ex);
            }
        });
        try {
            return submitted.get();
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void cleanup() {
        if (future != null) {
            future.cancel(true);
            future = null;
        }
        // Deletes only an index that this task was creating.
        if (!createsIndex) {
            return;
        }
        final var index = Path.of(String.format("%s.fai", source));
        try {
            Files.deleteIfExists(index);
        } catch (final IOException ex) {
            LOGGER.log(Level.WARNING, String.format("Failed to delete %s.", index), ex);
        }
    }

    /**
     * Creates the .fai file for the FASTA file of the reference sequence. Calls {@link #createIndex()}.
     */
    @Override
    public Object call() {
        return createIndex();
    }
}
