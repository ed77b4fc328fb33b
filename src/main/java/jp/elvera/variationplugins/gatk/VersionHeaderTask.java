/*
 * Copies a VCF to destination with one VERSION header line added for each entry of an
 * ID-to-version map, leaving the records unchanged. Like the compression task, execute runs the
 * work as a job on a task executor, stores its future for cleanup and blocks on it. cleanup
 * cancels the job and deletes the output and its .tbi file. Records stream one at a time from an
 * htsjdk reader to a writer that indexes as it writes, with a cancellation check before each
 * record and progress logged through htsjdk every million records.
 */
package jp.elvera.variationplugins.gatk;

import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFSimpleHeaderLine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import jp.elvera.framework.rnaseq.task.PostAlignmentTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * Add program version into the VCF header.
 */
public class VersionHeaderTask extends PostAlignmentTask {

    private static final Logger logger =
            Logger.getLogger(VersionHeaderTask.class.getName());

    /**
     * Maps each ID to its version text; each entry becomes one header line.
     */
    private final Map<String, String> versions;
    private final Path source;
    private final Path destination;

    private volatile Future<Map<String, Object>> future;

    public VersionHeaderTask(
            final String sampleName,
            final Map<String, String> versions,
            final Path source,
            final Path destination) {

        super(sampleName);

        Validate.notEmpty(sampleName, "sampleName is null or empty");
        Validate.notNull(versions, "versions is null");
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");

        this.versions = versions;
        this.source = source;
        this.destination = destination;
    }

    @SneakyThrows
    public Map<String, Object> execute() {
        final var service = newTaskExecutor();

        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = service.submit(() -> {

            // An empty map fails inside the job, so the error reaches the caller wrapped by get.
            Validate.validState(!versions.isEmpty(), "versions is empty");
            Validate.validState(Files.isRegularFile(source),
                    "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source),
                    "source is not readable: %s", source);
            Validate.validState(Files.notExists(destination),
                    "destination already exists: %s", destination);
            // destination must have a parent component for this check to run.
            Validate.validState(Files.isWritable(destination.getParent()),
                    "the parent of destination is not writable: %s",
                    destination.getParent());

            notifyTitlePublished(String.format("Sample: %s", sampleName));

            notifyPublished(
                    String.format("Started adding version information to %s",
                    source));

            // The reader is opened with false, so source needs no index. The writer indexes
            // destination as it writes and, with ALLOW_MISSING_FIELDS_IN_HEADER unset, rejects
            // records that use fields not declared in the header. All three resources close when
            // the block ends.
            try (

                final var vcfReader = new VCFFileReader(source, false);

                final var vcfWriter = new VariantContextWriterBuilder()
                    .setOption(Options.INDEX_ON_THE_FLY)
                    .setOutputPath(destination)
                    .unsetOption(Options.ALLOW_MISSING_FIELDS_IN_HEADER)
                    .build();

                final var iterator = vcfReader.iterator();
            ) {

                final var htsLogger = Log.getInstance(VersionHeaderTask.class);

                htsLogger.info("Writing the output VCF.");

                // Logs a progress line every 1,000,000 recorded records.
                final var progressLogger = new ProgressLogger(htsLogger,
                        1000000, "read");

                final var oldHeader = vcfReader.getFileHeader();
                // LinkedHashSet keeps the old meta-data order, puts new lines after it and drops
                // any line equal to one already present.
                final var newMeta
                    = new LinkedHashSet<VCFHeaderLine>(
                            oldHeader.getMetaDataInInputOrder());

                // For example, the entry ("gatk", "a\nb") becomes a VERSION line with ID gatk and
                // Version "a b". A null version fails with NullPointerException at replaceAll.
                versions.forEach((id, version) -> {
                    final var keyValue = new HashMap<String, String>(2);

                    keyValue.put("ID", id);
                    // Newlines in the version text are replaced with spaces.
                    keyValue.put("Version", version.replaceAll("\n", " "));

                    newMeta.add(new VCFSimpleHeaderLine("VERSION", keyValue));
                });

                // The header must be written before any record, and the sample names are carried
                // over in the source's order.
                vcfWriter.writeHeader(new VCFHeader(newMeta,
                        oldHeader.getSampleNamesInOrder()));

                while (iterator.hasNext()) {
                    final var context = iterator.next();

                    // A cancelled job stops before adding the current record and throws
                    // CancellationException out of the job.
                    if (cancellationRequested()) {
                        throw new CancellationException(
                                "VCF output cancelled");
                    }

                    vcfWriter.add(context);
                    // Progress is recorded by contig and start position of each record.
                    progressLogger.record(
                            context.getContig(), context.getStart());
                }
            }

            notifyPublished(
                    String.format("Finished adding version information to %s",
                    source), "");

            final var result = new HashMap<String, Object>();

            result.put("class", this.getClass());
            result.put("source", source);
            result.put("destination", destination);

            return result;
        });

        try {
            // get throws CancellationException after cleanup cancels the job, and
            // ExecutionException when the job fails. The executor is shut down either way.
            return submitted.get();
        } finally {
            service.shutdown();
        }
    }

    @Override
    public void cleanup() {
        if (future != null) {
            // cancel(true) may interrupt the worker, and the record loop also polls
            // cancellationRequested.
            future.cancel(true);
            future = null;
        }

        // The index path is the destination with .tbi appended; for example, out.vcf.gz gives
        // out.vcf.gz.tbi. Each file's deletion failure is logged separately.
        Stream.of(destination, Path.of(
                    String.format("%s.tbi", destination.toString())))
                .forEach((path) -> {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ex) {
                logger.log(Level.WARNING,
                        String.format("Failed to delete %s.", path), ex);
            }
        });
    }

    @Override
    public Object call() {
        // Returns the map from execute as an Object.
        return execute();
    }
}
