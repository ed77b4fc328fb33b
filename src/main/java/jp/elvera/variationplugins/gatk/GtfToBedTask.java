package jp.elvera.variationplugins.gatk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PublishableTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Converts a GTF file into BED
 */
public class GtfToBedTask extends PublishableTask {
    private static final Logger log = Logger.getLogger(GtfToBedTask.class.getName());
    private final Path source;
    private final Path destination;
    /**
     * This is set on each convert() call so that cleanup(), which may run on another thread, can
     * cancel the running work.
     */
    private volatile Future<Map<String, Object>> future;

    /**
     * Constructs a {@code GtfToBedTask} with the specified arguments.
     *
     * @param source      a path to a GTF file
     * @param destination a path to a BED file
     * @throws NullPointerException if {@code source} is {@code null} or if {@code destination} is {@code null}.
     */
    public GtfToBedTask(Path source, Path destination) {
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");
        this.source = source;
        this.destination = destination;
    }

    /**
     * Converts a GTF file into BED
     *
     * @return a map of task information.
     * @throws IllegalStateException if the {@code source} is not a regular file or not
     *                               readable, or if the {@code destination} already exists,
     *                               or if the parent of the {@code destination} is not
     *                               writable.
     * @throws CancellationException if the conversion is cancelled.
     * @throws InterruptedException  if the current thread was interrupted while waiting.
     */
    @SneakyThrows
    public Map<String, Object> convert() {
        // The conversion runs on a separate executor so that cancel(true) in cleanup() can
        // interrupt it without interrupting the caller's thread.
        var executor = newTaskExecutor();
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = executor.submit(() -> {
            // These checks run inside the task, so their IllegalStateException reaches the caller
            // wrapped in an ExecutionException from future.get(), which @SneakyThrows rethrows.
            Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
            Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
            Validate.validState(Files.isWritable(destination.getParent()), "the parent of destination is not writable: %s", destination.getParent());
            notifyTitlePublished("Converting GTF into BED");
            notifyPublished(String.format("Started converting %s into %s.", source, destination));
            try (var reader = new BufferedReader(new InputStreamReader(PathUtils.createInputStream(source)));
                 var writer = Files.newBufferedWriter(destination)) {
                reader.lines()
                    .peek(line -> {
                        // Cancellation is checked once per input line, so a request stops the read
                        // at the next line. The output written so far stays behind until cleanup()
                        // deletes it.
                        if (cancellationRequested()) {
                            throw new CancellationException("VCF GTF conversion cancelled");
                        }
                    })
                    .filter(line -> !line.startsWith("#"))
                    .map(line -> line.split("\t"))
                    .filter(fields -> 5 <= fields.length)
                    .filter(fields -> Objects.equals("exon", fields[2]))
                    .filter(fields -> NumberUtils.isCreatable(fields[3]))
                    .filter(fields -> NumberUtils.isCreatable(fields[4]))
                    .map(fields -> {
                        var contig = fields[0];
                        // GTF is 1-based with an inclusive end and BED is 0-based with an
                        // exclusive end, so only the start moves. For example, an exon 100..200
                        // becomes 99 200.
                        var start = Long.parseLong(fields[3]) - 1;
                        var end = Long.parseLong(fields[4]);
                        return String.format("%s\t%d\t%d", contig, start, end);
                    })
                    .forEach(bedLine -> {
                        try {
                            writer.write(bedLine);
                            writer.newLine();
                        }
                        catch (IOException e) {
                            throw new RuntimeException(String.format("Failed to write file: %s", destination), e);
                        }
                    });
                notifyPublished(String.format("Finished converting %s into %s.", source, destination), "");
                var result = new HashMap<String, Object>();
                result.put("class", getClass());
                result.put("source", source);
                result.put("destination", destination);
                return result;
            }
            catch (IOException e) {
                // The cause is not attached, so the message names only the source. This also
                // catches write errors raised while opening or closing the writer.
                throw new RuntimeException(String.format("Cannot read %s.", source));
            }
        });
        try {
            return submitted.get();
        }
        finally {
            // The executor is shut down even if get() throws, so a failed or cancelled run leaves
            // no threads behind.
            executor.shutdown();
        }
    }

    @Override
    public void cleanup() {
        if (future != null) {
            // Interrupts the worker; the peek check then turns the request into a
            // CancellationException.
            future.cancel(true);
            future = null;
        }
        try {
            Files.deleteIfExists(destination);
        }
        catch (IOException e) {
            log.log(Level.WARNING, String.format("Failed to delete %s.", destination), e);
        }
    }

    @Override
    public Object call() {
        return convert();
    }
}
