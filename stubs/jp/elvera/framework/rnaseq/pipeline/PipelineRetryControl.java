// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.Validate;

/**
 * The budget of automatic retries of one pipeline session and its retry tickets. Each key (a
 * sample and the owner of the failed work) may be retried {@value #RETRY_LIMIT} times after a
 * transient failure; a granted retry is started by a ticket due {@value #RETRY_DELAY_SECONDS}
 * seconds later, which can be cancelled until it is claimed.
 */
public final class PipelineRetryControl {
    /** Automatic retries per key. */
    static final int RETRY_LIMIT = 2;
    /** Delay between a failure and its automatic retry. */
    static final long RETRY_DELAY_SECONDS = 5;

    private final LongSupplier nanoTime;
    private final Map<Key, Integer> startedAttempts = new HashMap<>();
    private final Map<Key, Integer> failures = new HashMap<>();
    private Ticket pendingTicket;
    private boolean armed;
    private long nextTicket;

    /**
     * The owner of retried work.
     *
     * @param sample the sample, empty for shared work.
     * @param owner  the owner of the work within the sample.
     */
    public record Key(String sample, String owner) {
    }

    /**
     * The decision on one failure.
     *
     * @param key          the key of the failed work.
     * @param retryable    whether an automatic retry is granted.
     * @param limitReached whether the failure was transient but the retry budget is spent.
     * @param reason       why.
     * @param failures     the failures counted for the key.
     * @param reducedFrom  the thread count before a reduction, or {@code null}.
     * @param reducedTo    the thread count after a reduction, or {@code null}.
     */
    public record Decision(Key key, boolean retryable, boolean limitReached, String reason, int failures,
                           Integer reducedFrom, Integer reducedTo) {
        /**
         * Returns whether the retry is allowed and will be scheduled.
         *
         * @return {@link #retryable()}.
         */
        public boolean allowed() {
            return retryable;
        }

        /**
         * Returns the decision for the run log.
         *
         * @return the values of the decision.
         */
        public Map<String, Object> payload() {
            var payload = new LinkedHashMap<String, Object>();
            payload.put("sample", key.sample());
            payload.put("owner", key.owner());
            payload.put("retryable", retryable);
            payload.put("limit_reached", limitReached);
            payload.put("reason", reason);
            payload.put("failures", failures);
            payload.put("retry_limit", RETRY_LIMIT);
            if (reducedFrom != null) {
                payload.put("reduced_from", reducedFrom);
                payload.put("reduced_to", reducedTo);
            }
            return payload;
        }
    }

    /**
     * A granted retry, due at a time of the session clock.
     *
     * @param id       the number of the ticket.
     * @param key      the key of the failed work.
     * @param dueNanos the clock value at which the retry is due.
     */
    public record Ticket(long id, Key key, long dueNanos) {
    }

    /**
     * Constructs a {@code PipelineRetryControl}.
     *
     * @param nanoTime the clock, in nanoseconds.
     */
    public PipelineRetryControl(LongSupplier nanoTime) {
        Validate.notNull(nanoTime, "nanoTime is null");
        this.nanoTime = nanoTime;
    }

    /**
     * Counts an attempt started for the key.
     *
     * @param key the key.
     * @return the attempts started for the key so far, this one included.
     */
    public synchronized int started(Key key) {
        return startedAttempts.merge(key, 1, Integer::sum);
    }

    /**
     * Counts a failure of the key and decides whether it is retried.
     *
     * @param key    the key.
     * @param error  the failure.
     * @param inputs the inputs of the failed work; a retry needs all of them.
     * @return the decision.
     */
    public synchronized Decision failure(Key key, Throwable error, List<Path> inputs) {
        var count = failures.merge(key, 1, Integer::sum);
        var classification = PipelineAutoRetry.classify(error, List.of());
        if (!classification.retryable()) {
            return new Decision(key, false, false, classification.reason(), count, null, null);
        }
        var missing = inputs.stream().filter(input -> !Files.exists(input)).findFirst();
        if (missing.isPresent()) {
            return new Decision(key, false, false, "input is missing: " + missing.get(), count, null, null);
        }
        if (count > RETRY_LIMIT) {
            return new Decision(key, false, true, "automatic retry limit reached", count, null, null);
        }
        return new Decision(key, true, false, classification.reason(), count, null, null);
    }

    /**
     * Decides on a failure of the key after its thread count was reduced.
     *
     * @param key         the key, whose failure was already counted.
     * @param fromThreads the thread count of the failed attempt.
     * @param toThreads   the saved, reduced thread count.
     * @return the decision.
     * @throws IOException if the reduction did not lower the thread count.
     */
    public synchronized Decision reduced(Key key, int fromThreads, int toThreads) throws IOException {
        if (toThreads < 1 || toThreads >= fromThreads) {
            throw new IOException(String.format("Thread reduction from %d to %d is not confirmed", fromThreads, toThreads));
        }
        var count = failures.getOrDefault(key, 0);
        var reason = String.format("threads reduced from %d to %d", fromThreads, toThreads);
        return count > RETRY_LIMIT
            ? new Decision(key, false, true, "automatic retry limit reached", count, fromThreads, toThreads)
            : new Decision(key, true, false, reason, count, fromThreads, toThreads);
    }

    /**
     * Requests the ticket of a granted retry; it replaces a pending ticket.
     *
     * @param decision the decision.
     * @return the ticket, or {@code null} if the decision grants no retry.
     */
    public synchronized Ticket request(Decision decision) {
        if (decision == null || !decision.allowed()) {
            return null;
        }
        pendingTicket = new Ticket(++nextTicket, decision.key(),
            nanoTime.getAsLong() + TimeUnit.SECONDS.toNanos(RETRY_DELAY_SECONDS));
        armed = false;
        return pendingTicket;
    }

    /**
     * Arms the pending ticket, so that it can be claimed when due.
     *
     * @param ticket the ticket.
     * @return {@code true} if the ticket is pending and now armed.
     */
    public synchronized boolean arm(Ticket ticket) {
        if (!pending(ticket)) {
            return false;
        }
        armed = true;
        return true;
    }

    /**
     * Returns the time until the ticket is due.
     *
     * @param ticket the ticket.
     * @return the milliseconds left, 0 if due or not pending.
     */
    public synchronized long remainingMillis(Ticket ticket) {
        if (!pending(ticket)) {
            return 0;
        }
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(ticket.dueNanos() - nanoTime.getAsLong()));
    }

    /**
     * Claims an armed, due ticket; a ticket is claimed once.
     *
     * @param ticket the ticket.
     * @return {@code true} if this call claimed it.
     */
    public synchronized boolean claim(Ticket ticket) {
        if (!pending(ticket) || !armed || nanoTime.getAsLong() - ticket.dueNanos() < 0) {
            return false;
        }
        pendingTicket = null;
        armed = false;
        return true;
    }

    /**
     * Returns whether the ticket is still pending: neither claimed, cancelled nor replaced.
     *
     * @param ticket the ticket.
     * @return {@code true} if pending.
     */
    public synchronized boolean pending(Ticket ticket) {
        return ticket != null && ticket.equals(pendingTicket);
    }

    /**
     * Returns whether a ticket is pending.
     *
     * @return {@code true} if a ticket is pending.
     */
    public synchronized boolean hasPending() {
        return pendingTicket != null;
    }

    /**
     * Cancels the pending ticket.
     *
     * @return {@code true} if a ticket was pending.
     */
    public synchronized boolean cancel() {
        var cancelled = pendingTicket != null;
        pendingTicket = null;
        armed = false;
        return cancelled;
    }

    /**
     * Returns the state of the budget for the run log.
     *
     * @return the attempts and failures per key, the limit and the pending ticket.
     */
    public synchronized Map<String, Object> snapshot() {
        var keys = new ArrayList<Map<String, Object>>();
        var all = new LinkedHashMap<Key, Boolean>();
        startedAttempts.keySet().forEach(key -> all.put(key, true));
        failures.keySet().forEach(key -> all.put(key, true));
        for (var key : all.keySet()) {
            keys.add(Map.of("sample", key.sample(), "owner", key.owner(),
                "started_attempts", startedAttempts.getOrDefault(key, 0), "failures", failures.getOrDefault(key, 0)));
        }
        var snapshot = new LinkedHashMap<String, Object>();
        snapshot.put("retry_limit", RETRY_LIMIT);
        snapshot.put("retry_delay_seconds", RETRY_DELAY_SECONDS);
        snapshot.put("keys", keys);
        snapshot.put("pending_retry", pendingTicket != null);
        if (pendingTicket != null) {
            snapshot.put("pending_sample", pendingTicket.key().sample());
            snapshot.put("pending_owner", pendingTicket.key().owner());
        }
        return snapshot;
    }
}
