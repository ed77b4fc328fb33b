/*
 * Counts the records of an indexed VCF, and how many of them are not filtered, for one sample on a
 * thread from newTaskExecutor. countVariants submits the work, waits on the returned future and
 * shuts the executor down. cleanup, possibly called from another thread, cancels that future
 * through the volatile field. The counts are returned in a map together with the sample name and
 * the source path.
 */
package jp.elvera.variationplugins.gatk;

import htsjdk.variant.vcf.VCFFileReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.task.PostAlignmentTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.mutable.MutableLong;

public class VcfRecordCounter extends PostAlignmentTask {
    //<editor-fold desc="Private properties">
    private static final Logger logger = Logger.getLogger(VcfRecordCounter.class.getName());
    private final Path source;
    private volatile Future<Map<String, Object>> future;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public VcfRecordCounter(String sampleName, Path source) {
        super(sampleName);
        //Validate method parameter.
        Validate.notEmpty(sampleName, "sampleName is null or empty");
        Validate.notNull(source, "source is null");

        this.source = source;
    }
    //</editor-fold>

    //<editor-fold desc="Public methods">
    @SneakyThrows
    public Map<String, Object> countVariants() {
        ExecutorService service = newTaskExecutor();
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = service.submit(() -> {
            Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source), "source is not readable: %s", source);

            notifyTitlePublished(String.format("Sample: %s", sampleName));
            // The index path is source plus ".tbi", and the true argument makes htsjdk require
            // that index to exist.
            var reader = new VCFFileReader(source, Path.of(String.format("%s.tbi", source.toString())), true);
            try (reader;
                 var iterator = reader.iterator()) {
                notifyPublished(String.format("Started counting %s.", source));

                var totalCount = new MutableLong();
                var passedCount = new MutableLong();
                while (iterator.hasNext()) {
                    var record = iterator.next();
                    // Cancellation is checked once per record, after the record is read, so a
                    // cancel stops the loop at the next record.
                    if (cancellationRequested()) {
                        throw new CancellationException("VCF counting cancelled");
                    }
                    totalCount.add(1L);
                    // A record counts as passed when it has no filters applied; for FILTER values
                    // PASS, "." and LowQual, total is 3 and passed is 2.
                    if (record.isNotFiltered()) {
                        passedCount.add(1L);
                    }
                }
                // Logs the counts as passed/total, for example "2/3".
                logger.info(String.format("%d/%d", passedCount.longValue(), totalCount.longValue()));

                notifyPublished(String.format("Finished counting %s.", source), "");

                var result = new HashMap<String, Object>();
                result.put("class", this.getClass());
                result.put("sampleName", sampleName);
                result.put("source", source);
                result.put("totalCount", totalCount.longValue());
                result.put("passedCount", passedCount.longValue());
                return result;
            }
        });

        try {
            // get rethrows a failure from the worker wrapped in ExecutionException, or throws
            // CancellationException if cleanup cancelled the future.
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
    }

    @Override
    public Object call() {
        return countVariants();
    }
    //</editor-fold>
}
