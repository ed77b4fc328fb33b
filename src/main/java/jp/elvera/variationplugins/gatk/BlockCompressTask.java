/*
 * Writes the source file to destination as a block-compressed gzip stream, using htsjdk's
 * BlockCompressedOutputStream at the highest deflate level. execute runs the whole copy, including
 * its checks, as a job on a task executor and blocks on the job's future. cleanup cancels that
 * future and removes the output. The copy loop reads one buffer at a time, checks for cancellation
 * before each write and publishes a byte count at fixed totals.
 */
package jp.elvera.variationplugins.gatk;

import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PublishableTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * Compress a VCF to a blocked gzipped-file.
 */
public class BlockCompressTask extends PublishableTask {

    /**
     * 1 << 20 = 1,048,576 bytes, used both as the stream buffer size and as the size of each read.
     */
    private static final int bufferSize = 1 << 20;
    /**
     * 1000 buffers, or 1,048,576,000 bytes. The 1000L makes the product a long.
     */
    private static final long progressInterval = 1000L * bufferSize;

    private static final Logger logger =
            Logger.getLogger(BlockCompressTask.class.getName());

    private final Path source;
    private final Path destination;

    /**
     * volatile so that a cleanup on another thread sees the future that execute stored.
     */
    private volatile Future<Map<String, Object>> future;

    public BlockCompressTask(final Path source, final Path destination) {

        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");

        this.source = source;
        this.destination = destination;
    }

    /**
     * Block-compresses the source file.
     *
     * @return A map object containing the class and the source and destination paths
     */
    @SneakyThrows
    public Map<String, Object> execute() {
        final var service = newTaskExecutor();

        // Copying runs on a task executor so cleanup can cancel it through the future; execute
        // waits for the result and always shuts the executor down.
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = service.submit(() -> {
            // These checks run inside the job, so a failure reaches the caller from get wrapped in
            // ExecutionException, which leaves execute undeclared through @SneakyThrows.
            Validate.validState(Files.isRegularFile(source),
                    "source is not a file: %s", source);
            Validate.validState(Files.isReadable(source),
                    "source is not readable: %s", source);
            Validate.validState(Files.notExists(destination),
                    "destination already exists: %s", destination);

            final var parentOfDestination = destination.getParent();

            // destination must have a parent component for this check to run.
            Validate.validState(Files.isDirectory(parentOfDestination),
                    "The parent of destination is not a directory: %s",
                    parentOfDestination);
            Validate.validState(Files.isWritable(parentOfDestination),
                    "The parent of destination is not writable: %s",
                    parentOfDestination);

            notifyTitlePublished("Block Compression");

            // try-with-resources closes both streams whether the loop ends normally, on
            // cancellation or on an error.
            try (final var inputStream = new BufferedInputStream(
                    PathUtils.createInputStream(source), bufferSize);

                    final var outputStream
                            = new BlockCompressedOutputStream(
                                    destination.toFile(),
                                    Deflater.BEST_COMPRESSION)) {

                long bytesReadTotal = 0;

                notifyPublished(String.format("Started compressing %s to %s",
                        source, destination));

                final var buffer = new byte[bufferSize];
                int bytesRead;

                // read returns -1 only at the end of input, and any single read may return fewer
                // than bufferSize bytes.
                while (-1 != (bytesRead = inputStream.read(buffer))) {

                    // Checked after each read and before the write, so a cancelled run stops
                    // within one buffer and drops the bytes it just read.
                    if (cancellationRequested()) {
                        throw new InterruptedException("Cancelled");
                    }

                    outputStream.write(buffer, 0, bytesRead);
                    bytesReadTotal += bytesRead;

                    // A message appears only when the running total lands exactly on a multiple of
                    // progressInterval; for example, 1000 full reads give 1,048,576,000 bytes.
                    if (bytesReadTotal % progressInterval == 0) {
                        notifyPublished(
                                String.format("%,d bytes have been read.", bytesReadTotal));
                    }
                }

                outputStream.flush();

                // Reports the final total unless the loop has just printed it. An empty source
                // gives a total of 0, which is a multiple, so no count is printed.
                if (bytesReadTotal % progressInterval != 0) {
                    notifyPublished(
                            String.format("%,d bytes have been read.", bytesReadTotal));
                }

                notifyPublished(
                        String.format("Finished compressing %s to %s",
                        source, destination), "");

            } catch (IOException ex) {
                // I/O failures are rethrown unchecked, naming the source file.
                throw new RuntimeException(
                        String.format("Cannot archive %s.", source), ex);
            }

            final var result = new HashMap<String, Object>();

            result.put("class", this.getClass());
            result.put("source", source);
            result.put("destination", destination);

            return result;
        });

        try {
            // get throws CancellationException if cleanup cancelled the future, and
            // ExecutionException if the job threw.
            return submitted.get();
        } finally {
            // The executor is shut down on every exit path from get.
            service.shutdown();
        }
    }

    /**
     * Cancels a running compression and deletes the result file if it exists.
     */
    @Override
    public void cleanup() {
        // cancel(true) may interrupt the worker thread. The loop also stops on its own through
        // cancellationRequested.
        if (future != null) {
            future.cancel(true);
            future = null;
        }

        try {
            // The partial or finished output is deleted; a failure is only logged.
            Files.deleteIfExists(destination);
        } catch (IOException ex) {
            logger.log(Level.WARNING,
                    String.format("Failed to delete %s.", destination), ex);
        }
    }

    @Override
    public Object call() {
        // Returns the map from execute as an Object.
        return execute();
    }
}
