// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * The HISAT2 thread mode saved in a directory of trials.
 */
public class PipelineHisat2Mode extends ThreadModeFile {
    private static final List<String> THREAD_FAILURE_TEXTS = List.of(
        "out of memory", "cannot allocate memory", "bad_alloc", "killed", "resource temporarily unavailable",
        "could not create thread", "pthread_create");

    /**
     * Constructs a {@code PipelineHisat2Mode}.
     *
     * @param directory   the directory holding the trials and the mode file.
     * @param fileName    the name of the mode file.
     * @param trialPrefix the name prefix of the trial directories.
     */
    public PipelineHisat2Mode(Path directory, String fileName, String trialPrefix) {
        super(directory, fileName, trialPrefix);
    }

    /**
     * Returns the thread count of high-speed processing: the number of available processors.
     *
     * @return the thread count.
     */
    public static int highSpeedThreads() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the next lower thread count: half, at least one.
     *
     * @param threads the current thread count.
     * @return the reduced thread count.
     */
    public static int reducedThreads(int threads) {
        return Math.max(1, threads / 2);
    }

    /**
     * Describes a HISAT2 failure that fewer threads may avoid.
     *
     * @param diagnostics      the lines describing the failure.
     * @param executionThreads the thread count HISAT2 ran with.
     * @return the description, or {@code null} if the failure is not thread or memory related or
     * the thread count cannot be reduced.
     */
    public static String threadFailure(List<String> diagnostics, int executionThreads) {
        if (executionThreads <= 1) {
            return null;
        }
        for (var line : diagnostics) {
            var lower = line.toLowerCase(Locale.ROOT);
            if (PipelineAutoRetry.isTransientLine(line)
                || THREAD_FAILURE_TEXTS.stream().anyMatch(lower::contains) && !lower.startsWith("command: ")) {
                return String.format("HISAT2 failed with %d threads: %s", executionThreads, line);
            }
        }
        return null;
    }
}
