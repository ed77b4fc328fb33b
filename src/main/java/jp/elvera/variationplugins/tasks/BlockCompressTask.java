package jp.elvera.variationplugins.tasks;

import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PublishableTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * The callable class to do block compression by {@link BlockCompressedOutputStream}.
 */
public class BlockCompressTask extends PublishableTask {
    /**
     * The buffer size.
     */
    private static final int BUFFER_SIZE = 1048576;

    /**
     * The number of read bytes to publish the progress.
     */
    private static final long PROGRESS_INTERVAL = 1048576000L;

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(BlockCompressTask.class.getName());

    /**
     * The source.
     */
    private final Path source;

    /**
     * The path to save the block compressed file.
     */
    private final Path destination;

    /**
     * The reference to the future object of block compression.
     */
    private volatile Future<Map<String, Object>> future;

    /**
     * Creates a new callable object from the source and the destination.
     * @param source The source.
     * @param destination The path to save the block compressed file.
     */
    public BlockCompressTask(final Path source, final Path destination) {
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");
        this.source = source;
        this.destination = destination;
    }

    /**
     * Performs block compression.
     * @return A map as the dictionary with the following fields.
     * <dl>
     * <dt>class</dt><dd>{@link Class} : The class of the task.</dd>
     * <dt>source</dt><dd>{@link Path} : The source given by the constructor.</dd>
     * <dt>destination</dt><dd>{@link Path} : The path to save the block compressed file given by the constructor.</dd>
     * </dl>
     */
    @SneakyThrows
    public Map<String, Object> compress() {
        // The work runs on its own thread so that cleanup can cancel the future; this thread
        // blocks in get until the work ends or fails.
        final var executor = Executors.newSingleThreadExecutor();
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = executor.submit(() -> {
            // These checks run inside the task, so a missing or existing file surfaces as an
            // ExecutionException from get, rethrown by SneakyThrows.
            Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
            // An existing destination is refused rather than overwritten, so cleanup only ever
            // deletes a file this task created.
            Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
            final var parent = destination.getParent();
            Validate.validState(Files.isDirectory(parent), "The parent of destination is not a directory: %s", parent);
            Validate.validState(Files.isWritable(parent), "The parent of destination is not writable: %s", parent);
            notifyTitlePublished("Block Compression");
            try (var iStream = new BufferedInputStream(PathUtils.createInputStream(source), BUFFER_SIZE);
                 var oStream = new BlockCompressedOutputStream(destination.toFile(), Deflater.BEST_COMPRESSION)) {
                var count = 0L;
                notifyPublished(String.format("Started compressing %s to %s", source, destination));
                final var buf = new byte[BUFFER_SIZE];
                int n;
                while (-1 != (n = iStream.read(buf))) {
                    // Cancellation is polled once per buffer, so it takes effect within one 1 MiB
                    // read; the partial file is removed by cleanup.
                    if (cancellationRequested()) {
                        throw new InterruptedException("Cancelled");
                    }
                    oStream.write(buf, 0, n);
                    count += n;
                    // Progress is published only when the total lands exactly on a multiple of
                    // 1000 MiB, e.g. 1,048,576,000 bytes after 1000 full reads; a short read
                    // shifts the total off the grid and may skip later reports.
                    if (count % PROGRESS_INTERVAL == 0) {
                        notifyPublished(String.format("%,d bytes have been read.", count));
                    }
                }
                oStream.flush();
                // Reports the final total unless the loop just reported it; an empty source
                // reports nothing here since 0 is a multiple.
                if (count % PROGRESS_INTERVAL != 0) {
                    notifyPublished(String.format("%,d bytes have been read.", count));
                }
                notifyPublished(String.format("Finished compressing %s to %s", source, destination), "");
            } catch (final IOException ex) {
                // IOException is wrapped because the lambda returns a value as a Callable; the
                // source path is named in the message.
                throw new RuntimeException(String.format("Cannot archive %s.", source), ex);
            }
            final Map<String, Object> ret = new HashMap<>();
            ret.put("class", this.getClass());
            ret.put("source", source);
            ret.put("destination", destination);
            return ret;
        });
        try {
            // ExecutionException from a failed task escapes unchecked through SneakyThrows.
            return submitted.get();
        } finally {
            executor.shutdown();
        }

    }

    @Override
    public void cleanup() {
        if (future != null) {
            // Interrupts the worker thread, which the read loop checks to stop.
            future.cancel(true);
            future = null;
        }
        try {
            // Runs even when compression finished, so cleanup after success also removes the
            // output.
            Files.deleteIfExists(destination);
        } catch (final IOException ex) {
            LOGGER.log(Level.WARNING, String.format("Failed to delete %s.", destination), ex);
        }
    }

    /**
     * Performs the block compression. Calls {@link #compress()}.
     */
    @Override
    public Object call() {
        return compress();
    }
}
