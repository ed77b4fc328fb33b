// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * Aligns the reads of one sample to the reference with HISAT2.
 */
public class Hisat2Task extends AlignmentTask {
    private static final Pattern INDEX_SUFFIX = Pattern.compile("\\.\\d+\\.ht2l?$");
    private static final Pattern OVERALL_RATE = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)% overall alignment rate");
    private final Path hisat2Executable;
    private final Path indexFile;
    private final List<Path> fastqs;
    private final Path sam;
    private final Path summary;
    private final boolean parallel;
    private final boolean isolatedTemporaryFiles;
    private volatile int threadsForNextAttempt;

    /**
     * Constructs a {@code Hisat2Task}.
     *
     * @param sampleName             the identifier of the sample.
     * @param hisat2Executable       the HISAT2 executable.
     * @param indexFile              one of the files of the HISAT2 index, e.g. {@code genome.1.ht2}.
     * @param fastqs                 the reads: one file per run (single-end), or the two files of a pair.
     * @param sam                    the SAM file to write.
     * @param summary                the file of the alignment summary.
     * @param parallel               whether to use all processors.
     * @param isolatedTemporaryFiles whether HISAT2 gets a temporary directory of its own.
     */
    public Hisat2Task(String sampleName, Path hisat2Executable, Path indexFile, List<Path> fastqs, Path sam,
                      Path summary, boolean parallel, boolean isolatedTemporaryFiles) {
        super(sampleName);
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(hisat2Executable, "hisat2Executable is null");
        Validate.notNull(indexFile, "indexFile is null");
        Validate.notEmpty(fastqs, "fastqs is null or empty");
        Validate.notNull(sam, "sam is null");
        Validate.notNull(summary, "summary is null");
        this.hisat2Executable = hisat2Executable;
        this.indexFile = indexFile;
        this.fastqs = List.copyOf(fastqs);
        this.sam = sam;
        this.summary = summary;
        this.parallel = parallel;
        this.isolatedTemporaryFiles = isolatedTemporaryFiles;
    }

    /**
     * Returns the base name of a HISAT2 index: the file name without {@code .N.ht2} or
     * {@code .N.ht2l}.
     *
     * @param indexFile one of the index files.
     * @return the base name, e.g. {@code genome} for {@code genome.1.ht2}.
     */
    public static String getIndexBasename(Path indexFile) {
        return INDEX_SUFFIX.matcher(indexFile.getFileName().toString()).replaceFirst("");
    }

    /**
     * Returns the number of threads the next run uses.
     *
     * @return the number of threads.
     */
    public int plannedThreadCount() {
        var threads = threadsForNextAttempt;
        if (threads > 0) {
            return threads;
        }
        return parallel ? Runtime.getRuntime().availableProcessors() : 1;
    }

    /**
     * Sets the number of threads of the next run.
     *
     * @param threads the number of threads.
     * @throws IllegalArgumentException if {@code threads} is less than 1.
     */
    public void setThreadsForNextAttempt(int threads) {
        Validate.isTrue(threads >= 1, "threads must be positive: %d", threads);
        threadsForNextAttempt = threads;
    }

    @Override
    @SneakyThrows
    public Object call() {
        for (var fastq : fastqs) {
            Validate.validState(Files.isReadable(fastq), "The reads are not readable: %s", fastq);
        }
        Validate.validState(Files.isWritable(sam.getParent()), "The parent of sam is not writable: %s", sam.getParent());
        var threads = plannedThreadCount();
        notifyTitlePublished(String.format("Sample: %s", sampleName));
        notifyPublished(String.format("Started aligning %s with %d threads.", fastqs.stream().map(Path::toString).collect(Collectors.joining(", ")), threads));
        var command = ExternalCommands.command(hisat2Executable);
        command.addAll(List.of("-p", Integer.toString(threads), "-x", ExternalCommands.path(indexFile.resolveSibling(getIndexBasename(indexFile)))));
        if (fastqs.size() == 2) {
            command.addAll(List.of("-1", ExternalCommands.path(fastqs.get(0)), "-2", ExternalCommands.path(fastqs.get(1))));
        }
        else {
            command.addAll(List.of("-U", fastqs.stream().map(ExternalCommands::path).collect(Collectors.joining(","))));
        }
        command.addAll(List.of("-S", ExternalCommands.path(sam), "--summary-file", ExternalCommands.path(summary)));
        Path temporaryDirectory = null;
        try {
            if (isolatedTemporaryFiles) {
                temporaryDirectory = Files.createTempDirectory(sam.getParent(), ".hisat2-");
            }
            ExternalCommands.run(this, command, sam.getParent(), temporaryDirectory);
        }
        finally {
            if (temporaryDirectory != null) {
                FileUtils.deleteQuietly(temporaryDirectory.toFile());
            }
        }
        var alignmentRate = readAlignmentRate();
        notifyPublished(String.format("Finished aligning the reads of %s.", sampleName), "");
        var result = new LinkedHashMap<String, Object>();
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("sam", sam);
        result.put("summary", summary);
        result.put("threads", threads);
        result.put("alignmentRate", alignmentRate);
        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }
        FileUtils.deleteQuietly(sam.toFile());
        FileUtils.deleteQuietly(summary.toFile());
    }

    /** Reads the overall alignment rate, a fraction, from the summary file. */
    private Float readAlignmentRate() throws IOException {
        var matcher = OVERALL_RATE.matcher(Files.readString(summary));
        if (!matcher.find()) {
            throw new IOException(String.format("No overall alignment rate in %s", summary));
        }
        return Float.parseFloat(matcher.group(1)) / 100.0f;
    }
}
