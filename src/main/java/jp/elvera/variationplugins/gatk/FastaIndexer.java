package jp.elvera.variationplugins.gatk;

import htsjdk.samtools.reference.FastaSequenceIndexCreator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.task.PublishableTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * Task that writes a samtools .fai index next to the source FASTA.
 */
public class FastaIndexer extends PublishableTask {
    //<editor-fold desc="Private properties">
    private static final Logger logger = Logger.getLogger(FastaIndexer.class.getName());
    private final Path source;
    private volatile Future<Map<String, Object>> future;
    // Whether this task is creating the .fai; an index that was there before is not its own.
    private volatile boolean createsIndex;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public FastaIndexer(Path source) {
        //Validate method parameter.
        Validate.notNull(source, "source is null");

        this.source = source;
    }
    //</editor-fold>

    //<editor-fold desc="Public methods">
    @SneakyThrows
    public Map<String, Object> createIndex() {
        ExecutorService service = newTaskExecutor();
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        var submitted = future = service.submit(() -> {
            Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
            // The index is written beside the source, so the source's folder must be writable.
            Validate.validState(Files.isWritable(source.getParent()), "the parent of source is not writable: %s", source.getParent());

            notifyTitlePublished("Creating FASTA Index");
            notifyPublished(String.format("Started creating %s.fai.", source));
            try {
                // The false argument tells the library not to overwrite an index that already
                // exists; cleanup then leaves that index in place.
                createsIndex = Files.notExists(Path.of(String.format("%s.fai", source)));
                FastaSequenceIndexCreator.create(source, false);
                notifyPublished(String.format("Finished creating %s.fai.", source), "");
                var result = new HashMap<String, Object>();
                result.put("class", this.getClass());
                result.put("source", source);
                result.put("index", Path.of(String.format("%s.fai", source)));
                return result;
            } catch (Exception e) {
                throw new RuntimeException(String.format("Cannot create %s.fai.", source), e);
            }
        });

        try {
            return submitted.get();
        } finally {
            //Ensure the executor service is shut down even if an exception is thrown when getting the result.
            service.shutdown();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Override methods">
    @Override
    public void cleanup() {
        if (future != null) {
            future.cancel(true);
            future = null;
        }

        // Cleanup deletes only a .fai file that this task was creating.
        if (!createsIndex) {
            return;
        }
        var index = Path.of(String.format("%s.fai", source));
        try {
            Files.deleteIfExists(index);
        } catch (IOException e) {
            logger.log(Level.WARNING, String.format("Failed to delete %s.", index), e);
        }
    }

    @Override
    public Object call() {
        return createIndex();
    }
    //</editor-fold>
}
