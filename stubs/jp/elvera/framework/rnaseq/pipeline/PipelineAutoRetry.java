// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileSystemException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import jp.elvera.framework.rnaseq.task.ProcessFailedException;

/**
 * Decides whether a failed pipeline task is worth an automatic retry: a failure is transient when
 * the program ran out of memory or was killed, or when an I/O operation failed on the way; a
 * cancellation, an interruption or an unconfirmed thread policy is never retried.
 */
public final class PipelineAutoRetry {
    /** Exit values of a program killed by the system (SIGKILL) or aborted (SIGABRT). */
    private static final Set<Integer> KILLED_EXIT_VALUES = Set.of(134, 137, -9);
    private static final List<String> TRANSIENT_TEXTS = List.of(
        "out of memory", "cannot allocate memory", "bad_alloc", "killed", "outofmemoryerror");

    private PipelineAutoRetry() {
    }

    /**
     * The answer of {@link #classify(Throwable, List)}.
     *
     * @param retryable whether an automatic retry may help.
     * @param reason    why.
     */
    public record Classification(boolean retryable, String reason) {
    }

    /**
     * Classifies a task failure.
     *
     * @param error       the failure.
     * @param diagnostics further lines describing the failure, searched like the error messages.
     * @return the classification.
     */
    public static Classification classify(Throwable error, List<?> diagnostics) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean transientFailure = false;
        String reason = "the failure is not transient";
        for (var current = error; current != null && visited.add(current); current = current.getCause()) {
            if (current instanceof ThreadPolicyUnconfirmedException) {
                return new Classification(false, "the reduced thread policy was not confirmed");
            }
            if (current instanceof CancellationException || current instanceof InterruptedException
                || current instanceof InterruptedIOException) {
                return new Classification(false, "the task was cancelled");
            }
            if (current instanceof OutOfMemoryError) {
                transientFailure = true;
                reason = "out of memory";
            }
            else if (current instanceof ProcessFailedException failure) {
                if (failure.diagnostics().stream().anyMatch(PipelineAutoRetry::isTransientLine)) {
                    transientFailure = true;
                    reason = "the program was killed or ran out of memory";
                }
            }
            else if (current instanceof IOException && !(current instanceof FileSystemException)) {
                transientFailure = true;
                reason = "an I/O operation failed";
            }
            else if (isTransientLine(String.valueOf(current.getMessage()))) {
                transientFailure = true;
                reason = "out of memory";
            }
        }
        if (!transientFailure && diagnostics.stream().map(String::valueOf).anyMatch(PipelineAutoRetry::isTransientLine)) {
            transientFailure = true;
            reason = "the diagnostics show a killed program or a lack of memory";
        }
        return new Classification(transientFailure, reason);
    }

    /** Returns whether a diagnostic line shows a killed program or a lack of memory. */
    static boolean isTransientLine(String line) {
        var lower = line.toLowerCase(Locale.ROOT);
        if (lower.startsWith("command: ")) {
            return false;
        }
        if (lower.startsWith("exit value: ")) {
            try {
                return KILLED_EXIT_VALUES.contains(Integer.parseInt(lower.substring("exit value: ".length()).trim()));
            }
            catch (NumberFormatException e) {
                return false;
            }
        }
        return TRANSIENT_TEXTS.stream().anyMatch(lower::contains);
    }
}
