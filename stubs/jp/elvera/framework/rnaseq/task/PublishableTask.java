// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * A unit of pipeline work that publishes titles and messages while it runs.
 * <p>
 * Messages go to the {@link TaskResources} attached to the task; without them they are logged at
 * level FINE.
 */
public abstract class PublishableTask {
    private static final Logger log = Logger.getLogger(PublishableTask.class.getName());

    /** The external process the task is running, if any; {@link #cleanup()} destroys it. */
    protected Process process;

    private volatile TaskResources resources;

    protected PublishableTask() {
    }

    /**
     * Runs the task.
     *
     * @param <T> the type of the result, a map of task information.
     * @return the result of the task.
     */
    public abstract <T> T call();

    /**
     * Stops the task's work and removes its partial outputs; called when the task is cancelled or
     * has failed.
     */
    public abstract void cleanup();

    /**
     * Attaches the resources of the current attempt: messages go to their consumer, and processes
     * and threads started through {@link #startLogged(ProcessBuilder)} and
     * {@link #newTaskExecutor()} are stopped by {@link TaskResources#cancel()}.
     *
     * @param resources the resources of the attempt.
     */
    public void attachResources(TaskResources resources) {
        this.resources = resources;
    }

    /**
     * Returns whether resources are attached.
     *
     * @return {@code true} if {@link #attachResources(TaskResources)} was called.
     */
    protected boolean managedResourcesAttached() {
        return resources != null;
    }

    /**
     * Publishes the title of a section of messages.
     *
     * @param title the title.
     */
    protected void notifyTitlePublished(String title) {
        publish(String.format("[%s]", title));
    }

    /**
     * Publishes messages; an empty message ends a block.
     *
     * @param messages the messages.
     */
    protected void notifyPublished(String... messages) {
        for (var message : messages) {
            publish(message);
        }
    }

    /**
     * Starts a process, publishes its command line and registers it with the attached resources.
     *
     * @param builder the builder of the process.
     * @return the started process.
     * @throws IOException if the process cannot be started.
     */
    protected Process startLogged(ProcessBuilder builder) throws IOException {
        log.fine(() -> String.format("Starting: %s", String.join(" ", builder.command())));
        var started = builder.start();
        var current = resources;
        if (current != null) {
            current.register(started);
        }
        return started;
    }

    /**
     * Creates a single-thread executor owned by this task; the caller shuts it down.
     *
     * @return a new executor.
     */
    protected ExecutorService newTaskExecutor() {
        var current = resources;
        return current != null ? current.newExecutor() : Executors.newSingleThreadExecutor();
    }

    /**
     * Returns whether the task should stop: cancellation was requested through the attached
     * resources, or the current thread is interrupted.
     *
     * @return {@code true} if the task should stop.
     */
    protected boolean cancellationRequested() {
        var current = resources;
        return (current != null && current.isCancellationRequested()) || Thread.currentThread().isInterrupted();
    }

    private void publish(String message) {
        var current = resources;
        if (current != null) {
            current.publish(message);
        }
        else {
            log.fine(message);
        }
    }
}
