/*
 * Runs one PublishableTask call at most once on the calling thread, with resources that report
 * progress and can be cancelled. A static identity map blocks a new attempt for the same task
 * object until the previous attempt is unregistered. execute keeps a result and duration only if
 * the call returns, resources stop within ten seconds and no cancel arrived. stopAndWait cancels
 * the attempt, waits for execute and the resources under one deadline, runs cleanup for an attempt
 * that started but did not complete, then unregisters it.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.framework.rnaseq.task.TaskResources;

final class TaskAttempt {
    /**
     * Keyed by task identity and guarded by synchronizing on the map itself. An attempt that fails
     * or is cancelled stays here until stopAndWait succeeds.
     */
    private static final Map<PublishableTask, TaskAttempt> activeAttempts = new IdentityHashMap<>();
    private final PublishableTask task;
    private final TaskResources resources;
    private final Runnable cleanup;
    private final PreparationStep preparation;
    /**
     * Serializes stopAndWait callers, so cancelling, waiting and cleanup for one attempt never
     * overlap.
     */
    private final Object lock = new Object();
    private Thread thread;
    private Map<String, Object> result;
    private long startNanos;
    private long durationMillis;
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean completed;
    private boolean stopped;

    TaskAttempt(final PublishableTask task, final Consumer<String> progress) {
        this(task, progress, task::cleanup);
    }

    TaskAttempt(final PublishableTask task, final Consumer<String> progress, final Runnable cleanup) {
        this(task, progress, cleanup, () -> {});
    }

    TaskAttempt(final PublishableTask task, final Consumer<String> progress,
            final Runnable cleanup, final PreparationStep preparation) {
        this.task = task;
        this.cleanup = cleanup;
        this.preparation = preparation;
        this.resources = TaskResources.reportingTo(progress);
    }

    Map<String, Object> execute() {
        // The start checks run under this monitor, so a cancel before start is always seen, and
        // the recorded thread lets cancel interrupt the call.
        synchronized (this) {
            if (cancelled) throw new CancellationException("VCF task cancelled before start");
            if (started) throw new IllegalStateException("VCF attempt may only run once");
            synchronized (activeAttempts) {
                if (activeAttempts.containsKey(task))
                    throw new IllegalStateException("Previous VCF task attempt has not stopped");
                activeAttempts.put(task, this);
            }
            started = true;
            startNanos = System.nanoTime();
            thread = Thread.currentThread();
            task.attachResources(resources);
        }
        try {
            preparation.run();
            // Cancellation or an interrupt during preparation stops the attempt before the task is
            // called.
            if (resources.isCancellationRequested() || Thread.currentThread().isInterrupted())
                throw new CancellationException("VCF task preparation cancelled");
            final Map<String, Object> output = task.call();
            // The output is kept only if the resources stop within ten seconds; otherwise the
            // call's return still ends in an IllegalStateException.
            if (resources.awaitStopped(Duration.ofSeconds(10)))
                synchronized (this) {
                    // Rechecked under the lock because cancel may arrive while call is running.
                    completed = !cancelled;
                    if (!completed) throw new CancellationException("VCF task returned after cancellation");
                    result = output;
                    // For example, 2,500,000,000 elapsed nanoseconds gives 2500 milliseconds.
                    durationMillis = (System.nanoTime() - startNanos) / 1_000_000L;
                    return output;
                }
            throw new IllegalStateException("VCF task returned before its owned resources stopped");
        } finally {
            synchronized (this) {
                thread = null;
                finished = true;
                // Wakes any stopAndWait blocked on finished, whether the call returned or threw.
                notifyAll();
            }
            // Only completed attempts unregister here; others wait for stopAndWait.
            if (isCompleted()) unregisterAttempt();
        }
    }

    void cancel() {
        final Thread current;
        synchronized (this) {
            cancelled = true; current = thread;
        }
        // Cancel before start only sets the flag, which execute rejects; during a run it also
        // interrupts the running thread.
        if (current != null) current.interrupt();
    }

    boolean stopAndWait(final Duration timeout) {
        try {
            synchronized (lock) {
                cancel(); resources.cancel();
                // One deadline covers both waits; with a 30-second timeout, 12 seconds spent
                // waiting for execute leaves 18 for the resources.
                final var deadline = System.nanoTime() + timeout.toNanos();
                synchronized (this) {
                    // No wait when the attempt never started; remaining time is recomputed after
                    // each wake, so early wake-ups just loop.
                    while (started && !finished) {
                        final var remaining = deadline - System.nanoTime();
                        // Returning false skips cleanup and unregistering, so the task stays
                        // blocked and the caller may try again.
                        if (remaining <= 0) return false;
                        TimeUnit.NANOSECONDS.timedWait(this, remaining);
                    }
                }
                // Math.max keeps the wait non-negative once the deadline has passed.
                if (!resources.awaitStopped(Duration.ofNanos(Math.max(0, deadline - System.nanoTime()))))
                    return false;
                synchronized (this) {
                    // Cleanup runs at most once and only for a started attempt that did not
                    // complete; stopped is set either way.
                    if (!stopped && started && !completed) cleanup.run(); stopped = true;
                }
                unregisterAttempt();
                return true;
            }
        } catch (final InterruptedException interrupted) {
            // An interrupt while waiting is rethrown as an undeclared InterruptedException.
            throw sneakyThrow(interrupted);
        }
    }

    synchronized boolean isCompleted() { return completed; }
    synchronized long getDurationMillis() { return durationMillis; }
    synchronized Map<String, Object> getResult() { return result; }
    synchronized boolean isStopped() { return stopped; }

    private void unregisterAttempt() {
        synchronized (activeAttempts) {
            if (activeAttempts.get(task) == this) activeAttempts.remove(task);
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
