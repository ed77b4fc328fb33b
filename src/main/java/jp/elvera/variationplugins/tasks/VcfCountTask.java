package jp.elvera.variationplugins.tasks;

import htsjdk.variant.vcf.VCFFileReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.task.PostAlignmentTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.mutable.MutableLong;

/**
 * The callable class to count variants in a VCF file.
 */
public class VcfCountTask extends PostAlignmentTask {
    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(VcfCountTask.class.getName());

    /**
     * The path to the VCF file.
     */
    private final Path source;

    /**
     * The reference to the future object of the counting task.
     */
    private volatile Future<Map<String, Object>> future;

    /**
     * Creates a new callable object.
     * @param sampleName The name of the sample.
     * @param source The path to the VCF file.
     */
    public VcfCountTask(final String sampleName, final Path source) {
        // The sample name is passed to the superclass before it is validated, so a null or empty
        // name is only rejected after super runs.
        super(sampleName);
        Validate.notEmpty(sampleName, "sampleName is null or empty");
        Validate.notNull(source, "source is null");
        this.source = source;
    }

    /**
     * Counts the variants in the VCF file given by the constructor.
     * @return A map that contains the following pairs as a dictionary.
     * <dl>
     * <dt>class</dt><dd>{@link Class} : The class of this task.</dd>
     * <dt>sampleName</dt><dd>{@link String} : The sampleName given by the constructor.</dd>
     * <dt>source</dt><dd>{@link Path} : The path to the VCF file given by the constructor.</dd>
     * <dt>totalCount</dt><dd>{@link Long} : The total number of variants.</dd>
     * <dt>passedCount</dt><dd>{@link Long} : The number of variants that are not filtered.</dd>
     * </dl>
     */
    @SneakyThrows
    public Map<String, Object> count() {
        final var executor = Executors.newSingleThreadExecutor();
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = executor.submit(() -> {
            Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
            notifyTitlePublished(String.format("Sample: %s", sampleName));
            // The index is expected beside the VCF as source plus ".tbi", e.g. calls.vcf.gz.tbi;
            // the true flag makes the reader require that index.
            try (var reader = new VCFFileReader(source, Path.of(String.format("%s.tbi", source.toString())), true)) {
                notifyPublished(String.format("Started counting %s.", source));
                MutableLong totalCount = new MutableLong();
                MutableLong passedCount = new MutableLong();
                // Every record counts toward the total; only records whose filter is not set count
                // as passed, so passedCount never exceeds totalCount.
                reader.iterator().stream().forEach(variant -> {
                    totalCount.add(1);
                    if (variant.isNotFiltered()) {
                        passedCount.add(1);
                    }
                });

                // Logged as passed/total, e.g. "950/1000".
                LOGGER.info(String.format("%d/%d", passedCount.longValue(), totalCount.longValue()));

                notifyPublished(String.format("Finished counting %s.", source), "");
                final Map<String, Object> ret = new HashMap<>();
                ret.put("class", this.getClass());
                ret.put("sampleName", sampleName);
                ret.put("source", source);
                ret.put("totalCount", totalCount.longValue());
                ret.put("passedCount", passedCount.longValue());
                // The counts are returned as Long values rather than the mutable holders.
                return ret;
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
            // Interrupting does not stop the stream, which runs to completion unless the reader
            // fails.
            future.cancel(true);
            future = null;
        }
    }

    /**
     * Does counting of variants.
     * Calls {@link #count()}.
     */
    @Override
    public Object call() {
        return count();
    }
}
