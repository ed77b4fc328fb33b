// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The SAM to BAM compression thread mode saved in a directory of trials.
 */
public class PipelineBamMode extends ThreadModeFile {
    /**
     * Constructs a {@code PipelineBamMode}.
     *
     * @param directory   the directory holding the trials and the mode file.
     * @param fileName    the name of the mode file.
     * @param trialPrefix the name prefix of the trial directories.
     */
    public PipelineBamMode(Path directory, String fileName, String trialPrefix) {
        super(directory, fileName, trialPrefix);
    }

    /**
     * Returns whether fewer compression threads may avoid the failure: it ran out of memory or
     * threads.
     *
     * @param error the failure.
     * @return {@code true} if the failure is memory or thread related.
     */
    public static boolean reductionCandidate(Throwable error) {
        return cause(error) != null;
    }

    /**
     * Describes the failure for the mode file.
     *
     * @param error the failure.
     * @return the description.
     */
    public static String failureDescription(Throwable error) {
        var cause = cause(error);
        return String.format("SAM to BAM conversion failed: %s", cause != null ? cause : error);
    }

    private static Throwable cause(Throwable error) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var current = error; current != null && visited.add(current); current = current.getCause()) {
            if (current instanceof OutOfMemoryError
                || PipelineAutoRetry.isTransientLine(String.valueOf(current.getMessage()))
                || String.valueOf(current.getMessage()).contains("unable to create native thread")) {
                return current;
            }
        }
        return null;
    }
}
