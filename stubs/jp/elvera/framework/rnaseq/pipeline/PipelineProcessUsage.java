// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.elvera.framework.rnaseq.external.PipelineProcessLocale;

import org.apache.commons.lang3.SystemUtils;

/**
 * Makes sure that no other process still uses the files of a directory, with {@code lsof}.
 */
public final class PipelineProcessUsage {
    private static final long TIMEOUT_SECONDS = 120;

    private PipelineProcessUsage() {
    }

    /**
     * Starts a process for a builder.
     */
    @FunctionalInterface
    public interface Starter {
        /**
         * Starts the process.
         *
         * @param builder the builder.
         * @return the started process.
         * @throws IOException if the process cannot be started.
         */
        Process start(ProcessBuilder builder) throws IOException;
    }

    /**
     * Verifies that no process other than this one has a file of {@code directory} open.
     *
     * @param directory        the directory, searched with its subdirectories.
     * @param starter          starts the probe process.
     * @param managedResources whether the starter registers the probe with the task's resources,
     *                         which then stop it on cancellation; otherwise it is stopped here.
     * @param cancelled        tells whether the caller was cancelled.
     * An {@link IOException} (undeclared) is thrown if a process uses the directory, or the use
     * cannot be verified.
     */
    public static void verify(Path directory, Starter starter, boolean managedResources, BooleanSupplier cancelled) {
        try {
            probe(directory, starter, managedResources, cancelled);
        }
        catch (IOException e) {
            throw PipelineProcessUsage.<RuntimeException>sneakyThrow(e);
        }
    }

    private static void probe(Path directory, Starter starter, boolean managedResources, BooleanSupplier cancelled)
        throws IOException {
        var command = SystemUtils.IS_OS_WINDOWS
            ? List.of("wsl", "lsof", "-t", "+D", jp.elvera.framework.rnaseq.WslUtils.wslPath(directory))
            : List.of("lsof", "-t", "+D", directory.toAbsolutePath().toString());
        var builder = PipelineProcessLocale.configure(new ProcessBuilder(command))
            .redirectError(ProcessBuilder.Redirect.DISCARD);
        var process = starter.start(builder);
        try {
            var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                if (cancelled.getAsBoolean()) {
                    throw new InterruptedIOException("Process usage check cancelled");
                }
                if (System.nanoTime() - deadline > 0) {
                    throw new IOException("Process usage check timed out: " + directory);
                }
            }
            var self = Long.toString(ProcessHandle.current().pid());
            var users = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
                .map(String::trim).filter(line -> !line.isEmpty() && !line.equals(self)).toList();
            // lsof exits with 1 when nothing is open, and with 1 on errors too; only a listed
            // process or an unexpected exit value fails the check.
            if (!users.isEmpty()) {
                throw new IOException(String.format("Files in %s are still used by process %s", directory, String.join(", ", users)));
            }
            if (process.exitValue() > 1) {
                throw new IOException("Cannot verify the process usage of " + directory);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Process usage check interrupted");
        }
        finally {
            if (!managedResources || process.isAlive()) {
                process.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
