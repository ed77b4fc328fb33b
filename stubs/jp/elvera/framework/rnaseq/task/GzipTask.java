// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.io.BufferedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * Compresses the FASTQ files of one sample with gzip.
 */
public class GzipTask extends PublishableTask {
    private static final int BUFFER_SIZE = 1 << 16;
    private final String sampleName;
    private final List<Path> sources;
    private final List<Path> destinations;

    /**
     * Constructs a {@code GzipTask}; each source is compressed into the destination at the same
     * index.
     *
     * @param sampleName   the identifier of the sample.
     * @param sources      the files to compress.
     * @param destinations the compressed files to write.
     * @throws IllegalArgumentException if the lists differ in size.
     */
    public GzipTask(String sampleName, List<Path> sources, List<Path> destinations) {
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notEmpty(sources, "sources is null or empty");
        Validate.notNull(destinations, "destinations is null");
        Validate.isTrue(sources.size() == destinations.size(), "sources and destinations differ in size");
        this.sampleName = sampleName;
        this.sources = List.copyOf(sources);
        this.destinations = List.copyOf(destinations);
    }

    @Override
    @SneakyThrows
    public Object call() {
        notifyTitlePublished(String.format("Sample: %s", sampleName));
        var buffer = new byte[BUFFER_SIZE];
        for (var i = 0; i < sources.size(); i++) {
            var source = sources.get(i);
            var destination = destinations.get(i);
            notifyPublished(String.format("Compressing %s.", source));
            try (var in = Files.newInputStream(source);
                 var out = new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(destination)), BUFFER_SIZE)) {
                for (var read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    if (cancellationRequested()) {
                        throw new CancellationException("Compression cancelled");
                    }
                    out.write(buffer, 0, read);
                }
            }
        }
        notifyPublished(String.format("Finished compressing %d files.", sources.size()), "");
        var result = new LinkedHashMap<String, Object>();
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("sources", sources);
        result.put("destinations", destinations);
        return result;
    }

    @Override
    public void cleanup() {
        destinations.forEach(destination -> FileUtils.deleteQuietly(destination.toFile()));
    }
}
