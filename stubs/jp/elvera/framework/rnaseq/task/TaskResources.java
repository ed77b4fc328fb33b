// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.Validate;

/**
 * The resources owned by one attempt of a task: the processes and threads it starts, the
 * consumer of its messages and its cancellation flag.
 */
public final class TaskResources {
    private final Consumer<String> progress;
    private final List<Process> processes = new ArrayList<>();
    private final List<ExecutorService> executors = new ArrayList<>();
    private volatile boolean cancellationRequested;

    private TaskResources(Consumer<String> progress) {
        this.progress = progress;
    }

    /**
     * Creates resources whose task messages go to {@code progress}.
     *
     * @param progress the consumer of published messages.
     * @return new resources.
     * @throws NullPointerException if {@code progress} is {@code null}.
     */
    public static TaskResources reportingTo(Consumer<String> progress) {
        Validate.notNull(progress, "progress is null");
        return new TaskResources(progress);
    }

    /**
     * Returns whether {@link #cancel()} was called.
     *
     * @return {@code true} if cancellation was requested.
     */
    public boolean isCancellationRequested() {
        return cancellationRequested;
    }

    /**
     * Requests cancellation: destroys the registered processes and interrupts the registered
     * threads.
     */
    public void cancel() {
        cancellationRequested = true;
        synchronized (this) {
            processes.forEach(Process::destroy);
            executors.forEach(ExecutorService::shutdownNow);
        }
    }

    /**
     * Waits until every registered process and thread has ended.
     *
     * @param timeout the longest time to wait.
     * @return {@code true} if all have ended within {@code timeout}.
     */
    public boolean awaitStopped(Duration timeout) {
        var deadline = System.nanoTime() + timeout.toNanos();
        List<Process> ownedProcesses;
        List<ExecutorService> ownedExecutors;
        synchronized (this) {
            ownedProcesses = List.copyOf(processes);
            ownedExecutors = List.copyOf(executors);
        }
        try {
            for (var process : ownedProcesses) {
                if (!process.waitFor(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                    return false;
                }
            }
            for (var executor : ownedExecutors) {
                // A task shuts its executor down when done; an executor still open has not stopped.
                if (!executor.awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                    return false;
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    void publish(String message) {
        progress.accept(message);
    }

    synchronized void register(Process process) {
        processes.add(process);
        if (cancellationRequested) {
            process.destroy();
        }
    }

    synchronized ExecutorService newExecutor() {
        var executor = Executors.newSingleThreadExecutor();
        executors.add(executor);
        if (cancellationRequested) {
            executor.shutdownNow();
        }
        return executor;
    }
}
