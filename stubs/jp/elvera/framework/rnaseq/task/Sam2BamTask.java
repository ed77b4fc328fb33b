// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;

/**
 * Converts the SAM file of one sample into a coordinate-sorted BAM file and its index
 * ({@code <name>.bai}).
 */
public class Sam2BamTask extends AlignmentTask {
    private static final int COMPRESSION_LEVEL = 9;
    private final Path sam;
    private final Path bam;
    private final boolean deleteSam;
    private volatile int compressionThreads = defaultCompressionThreads();

    /**
     * Constructs a {@code Sam2BamTask}.
     *
     * @param sampleName the identifier of the sample.
     * @param sam        the SAM file.
     * @param bam        the BAM file to write.
     * @param deleteSam  whether the SAM file is deleted after the conversion (the VCF pipeline
     *                   deletes it through its plan, once the BAM file is validated).
     */
    public Sam2BamTask(String sampleName, Path sam, Path bam, boolean deleteSam) {
        super(sampleName);
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(sam, "sam is null");
        Validate.notNull(bam, "bam is null");
        this.sam = sam;
        this.bam = bam;
        this.deleteSam = deleteSam;
    }

    /**
     * Returns the number of compression threads used when none is set.
     *
     * @return the default number of threads.
     */
    public static int defaultCompressionThreads() {
        return Math.min(4, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Returns the number of compression threads.
     *
     * @return the number of threads.
     */
    public int getCompressionThreads() {
        return compressionThreads;
    }

    /**
     * Sets the number of compression threads.
     *
     * @param threads the number of threads.
     * @throws IllegalArgumentException if {@code threads} is less than 1.
     */
    public void setCompressionThreads(int threads) {
        Validate.isTrue(threads >= 1, "threads must be positive: %d", threads);
        compressionThreads = threads;
    }

    @Override
    @SneakyThrows
    public Object call() {
        Validate.validState(Files.isReadable(sam), "sam is not readable: %s", sam);
        Validate.validState(Files.isWritable(bam.getParent()), "The parent of bam is not writable: %s", bam.getParent());
        var threads = compressionThreads;
        notifyTitlePublished(String.format("Sample: %s", sampleName));
        notifyPublished(String.format("Started converting %s into %s.", sam, bam));
        long records = 0;
        try (var reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(sam)) {
            var header = reader.getFileHeader().clone();
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
            // With more than one thread, compression and writing run on a thread of their own.
            var factory = new SAMFileWriterFactory()
                .setCreateIndex(true)
                .setCompressionLevel(COMPRESSION_LEVEL)
                .setUseAsyncIo(threads > 1);
            try (var writer = factory.makeBAMWriter(header, false, bam)) {
                for (var record : reader) {
                    if (cancellationRequested()) {
                        throw new CancellationException("SAM to BAM conversion cancelled");
                    }
                    writer.addAlignment(record);
                    records++;
                }
            }
        }
        if (deleteSam) {
            Files.delete(sam);
        }
        notifyPublished(String.format("Finished converting %d records.", records), "");
        var result = new LinkedHashMap<String, Object>();
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("sam", sam);
        result.put("bam", bam);
        result.put("bamIndex", indexOf(bam));
        result.put("records", records);
        result.put("compressionThreads", threads);
        return result;
    }

    @Override
    public void cleanup() {
        FileUtils.deleteQuietly(bam.toFile());
        FileUtils.deleteQuietly(indexOf(bam).toFile());
    }

    private static Path indexOf(Path bam) {
        return bam.resolveSibling(FilenameUtils.removeExtension(bam.getFileName().toString()) + ".bai");
    }
}
